/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.SoundType: the sounds a block makes, as plain data. */
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Each preset builds events named block.<preset>.<sound>, and only the place sound has a getter.
 * Minecraft's SoundType uses its registered sound events and has a getter for every sound.
 */
public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType WOOD = of("wood");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType METAL = of("metal");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType MUD = of("mud");
    public static final SoundType MOSS = of("moss");
    public static final SoundType CALCITE = of("calcite");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(final float volume, final float pitch, final SoundEvent breakSound, final SoundEvent stepSound,
                     final SoundEvent placeSound, final SoundEvent hitSound, final SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(final String name) {
        return new SoundType(1.0F, 1.0F, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(final String name, final String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block." + name + "." + what));
    }

    public SoundEvent getPlaceSound() { return placeSound; }
}
