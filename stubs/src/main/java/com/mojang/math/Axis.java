/* Stand-in skeleton for com.mojang.math.Axis: not yet written. */
package com.mojang.math;

public class Axis {
}
