/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.builders.CubeListBuilder: collects boxes with the
   current texture offset. */
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int texU;
    private int texV;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    /**
     * Unlike Minecraft's builder, no mirror flag exists or is stored with the box.
     */
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
                                  CubeDeformation grow) {
        cubes.add(new CubeDefinition(texU, texV, x, y, z, width, height, depth, grow));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }
}
