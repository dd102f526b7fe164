/* Stand-in skeleton for com.tacz.guns.api.event.common.GunDamageSourcePart: not yet written. */
package com.tacz.guns.api.event.common;

public enum GunDamageSourcePart {
}
