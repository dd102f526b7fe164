/* Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod plays, registered into BuiltInRegistries.SOUND_EVENT under their vanilla ids. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the sounds listed here are registered, whereas vanilla SoundEvents registers every game
 * sound, so any other vanilla sound id has no entry in BuiltInRegistries.SOUND_EVENT in this stub.
 */
public final class SoundEvents {
    public static final SoundEvent ANVIL_PLACE = register("block.anvil.place");
    public static final SoundEvent ANVIL_USE = register("block.anvil.use");
    public static final SoundEvent BRUSH_GENERIC = register("item.brush.brushing.generic");
    public static final SoundEvent BUCKET_EMPTY = register("item.bucket.empty");
    public static final SoundEvent BUCKET_FILL = register("item.bucket.fill");
    public static final SoundEvent DYE_USE = register("item.dye.use");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent GLASS_HIT = register("block.glass.hit");
    public static final SoundEvent GRASS_STEP = register("block.grass.step");
    public static final SoundEvent IRON_DOOR_CLOSE = register("block.iron_door.close");
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    public static final SoundEvent SCAFFOLDING_BREAK = register("block.scaffolding.break");
    public static final SoundEvent SMITHING_TABLE_USE = register("block.smithing_table.use");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    public static final SoundEvent WEATHER_RAIN = register("weather.rain");
    public static final SoundEvent WEATHER_RAIN_ABOVE = register("weather.rain.above");
    public static final SoundEvent WOOL_FALL = register("block.wool.fall");

    private SoundEvents() {
    }

    private static SoundEvent register(final String name) {
        final ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(final String name) {
        final ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
