/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.PlayerModel: the humanoid model plus the outer skin
   layer parts (sleeves, pants, jacket) as real ModelParts that follow their inner part after setupAnim. */
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    /**
     * slim is ignored and no ear or cloak part is read; Minecraft's PlayerModel keeps slim and
     * reads both.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
    }

    /** The humanoid mesh with arms three pixels wide when slim, and the outer layer grown by 0.25. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        // Minecraft's createMesh also adds ear and cloak parts, which this mesh lacks.
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = grow.extend(0.25F);
        int arm = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48)
                .addBox(-1, -2, -2, arm, 12, 4, grow), PartPose.offset(5, armY, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-arm + 1, -2, -2, arm, 12, 4, grow), PartPose.offset(-5, armY, 0));
        root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1, -2, -2, arm, 12, 4, outer), PartPose.offset(5, armY, 0));
        root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-arm + 1, -2, -2, arm, 12, 4, outer), PartPose.offset(-5, armY, 0));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48)
                .addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(1.9F, 12, 0));
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        return mesh;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    @Override
    protected Iterable<ModelPart> parts() {
        return List.of(head, hat, body, jacket, rightArm, rightSleeve, leftArm, leftSleeve, rightLeg, rightPants,
                leftLeg, leftPants);
    }
}
