/* Stand-in skeleton for com.tacz.guns.api.event.common.EntityHurtByGunEvent: not yet written. */
package com.tacz.guns.api.event.common;

public class EntityHurtByGunEvent {
}
