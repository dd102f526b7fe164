/* Stand-in skeleton for com.tacz.guns.api.item.builder.GunItemBuilder: not yet written. */
package com.tacz.guns.api.item.builder;

public class GunItemBuilder {
}
