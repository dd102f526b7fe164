/* Stand-in for TACZ's com.tacz.guns.api.event.common.GunDamageSourcePart: which of a shot's damage sources is asked for. */
package com.tacz.guns.api.event.common;

public enum GunDamageSourcePart {
    NON_ARMOR_PIERCING
}
