/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.DirectionProperty: an enum property over Direction. */
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;

import net.minecraft.core.Direction;

public final class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(final String name, final Direction... values) {
        super(name, Direction.class, Arrays.asList(values));
    }

    public static DirectionProperty create(final String name) { return new DirectionProperty(name, Direction.values()); }

    public static DirectionProperty create(final String name, final Direction... values) { return new DirectionProperty(name, values); }
}
