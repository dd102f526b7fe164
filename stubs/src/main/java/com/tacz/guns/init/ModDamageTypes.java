/* Stand-in skeleton for com.tacz.guns.init.ModDamageTypes: not yet written. */
package com.tacz.guns.init;

public class ModDamageTypes {
}
