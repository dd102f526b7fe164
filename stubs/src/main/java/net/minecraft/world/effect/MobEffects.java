/* Stand-in for Minecraft 1.21.1's net.minecraft.world.effect.MobEffects: the effect constants the
   mod names. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> NIGHT_VISION =
            Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
}
