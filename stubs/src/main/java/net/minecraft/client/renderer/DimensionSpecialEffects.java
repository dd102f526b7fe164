/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.DimensionSpecialEffects: a dimension's client look
   as plain data (cloud height, ground, sky type, lighting flags); the overworld, nether and end kinds are nested. */
package net.minecraft.client.renderer;

/**
 * Holds a dimension's client look as five fixed settings, set once by each nested kind's
 * constructor; of these only constantAmbientLight can be read back in this stub, while Minecraft's
 * class also offers getters for cloud height, ground, sky type and bright lightmap.
 */
public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
                                   boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public boolean constantAmbientLight() {
        return constantAmbientLight;
    }

    public abstract boolean isFoggyAt(int x, int y);

    public enum SkyType {
        NONE, NORMAL, END
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, true, SkyType.NORMAL, false, false);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }

    public static class NetherEffects extends DimensionSpecialEffects {
        public NetherEffects() {
            super(Float.NaN, true, SkyType.NONE, false, true);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return true;
        }
    }

    public static class EndEffects extends DimensionSpecialEffects {
        public EndEffects() {
            super(Float.NaN, false, SkyType.END, true, false);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }
}
