/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.EntityModel: an entity model with the shared animation
   flags; posing and drawing are left to subclasses. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public boolean riding;
    public boolean young = true;

    protected EntityModel() {
    }

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float netHeadYaw, float headPitch);

    public abstract void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color);
}
