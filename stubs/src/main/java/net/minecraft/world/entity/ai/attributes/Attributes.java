/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.Attributes: the
   attribute constants living entities are given. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> SCALE = register("generic.scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("generic.step_height", 0.6, 0.0, 10.0);

    /**
     * Gives a direct holder and registers nothing; the game enters each attribute in its attribute
     * registry.
     */
    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return Holder.direct(new RangedAttribute("attribute.name." + name, defaultValue, min, max));
    }
}
