/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Options: the vanilla key mappings, the option
   values the mod reads (plain OptionInstance holders at vanilla defaults), the camera type and the
   per-source sound volumes; nothing is read from or saved to options.txt. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    private static final String MISC = "key.categories.misc";

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, MISC);
    /**
     * Only these eleven mappings are listed, unlike the game's array, which also holds chat,
     * hotbar slot, screenshot and other keys.
     */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
            keyShift, keyDrop, keyInventory, keyTogglePerspective};

    public boolean hideGui;
    public boolean pauseOnLostFocus = true;

    /**
     * Plain holders whose set stores any value, where the game's OptionInstance checks a new value
     * against the option's allowed values.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("options.invertMouse", false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("options.entityShadows", true);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("options.entityDistanceScaling", 1.0);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("options.renderClouds", CloudStatus.FANCY);
    /**
     * This map starts empty, so every source reads as 1.0 until setSoundSourceVolume stores a
     * value.
     */
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Boolean> entityShadows() {
        return entityShadows;
    }

    public OptionInstance<Double> entityDistanceScaling() {
        return entityDistanceScaling;
    }

    public CloudStatus getCloudsType() {
        return cloudStatus.get();
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }
}
