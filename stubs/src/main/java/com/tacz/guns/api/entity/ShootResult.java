/* Stand-in skeleton for com.tacz.guns.api.entity.ShootResult: not yet written. */
package com.tacz.guns.api.entity;

public enum ShootResult {
}
