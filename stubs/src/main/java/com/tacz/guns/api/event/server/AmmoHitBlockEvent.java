/* Stand-in skeleton for com.tacz.guns.api.event.server.AmmoHitBlockEvent: not yet written. */
package com.tacz.guns.api.event.server;

public class AmmoHitBlockEvent {
}
