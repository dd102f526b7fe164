/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.builders.PartDefinition: a part's boxes, pose and
   named children, baked into a ModelPart tree. */
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /**
     * Replacing a child here drops the old child's own children; Minecraft's version copies them
     * onto the new child.
     */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        return children.get(name);
    }

    /**
     * Only loadPose is applied; Minecraft's bake also records the initial pose on the part.
     */
    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        ModelPart part = new ModelPart(cubes.stream().map(c -> c.bake(texWidth, texHeight)).toList(), baked);
        part.loadPose(pose);
        return part;
    }
}
