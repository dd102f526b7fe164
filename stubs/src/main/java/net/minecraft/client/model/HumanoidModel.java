/* Stand-in skeleton for net.minecraft.client.model.HumanoidModel: not yet written. */
package net.minecraft.client.model;

public class HumanoidModel {
}
