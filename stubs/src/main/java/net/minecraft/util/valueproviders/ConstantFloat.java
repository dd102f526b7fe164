/* Stand-in skeleton for net.minecraft.util.valueproviders.ConstantFloat: not yet written. */
package net.minecraft.util.valueproviders;

public class ConstantFloat {
}
