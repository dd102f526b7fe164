/* Stand-in for TACZ's com.tacz.guns.api.entity.ShootResult: the outcome of a shot; this stand-in never fires, so shots end as NOT_DRAW. */
package com.tacz.guns.api.entity;

public enum ShootResult {
    SUCCESS,
    NOT_DRAW
}
