/* Stand-in skeleton for net.minecraft.world.entity.ai.control.MoveControl: not yet written. */
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
