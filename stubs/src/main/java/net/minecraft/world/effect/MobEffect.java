/* Stand-in for Minecraft 1.21.1's net.minecraft.world.effect.MobEffect: a status effect kind with
   a category and a colour; it has no gameplay action here. */
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }
}
