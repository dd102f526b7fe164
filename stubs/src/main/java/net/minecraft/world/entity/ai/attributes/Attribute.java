/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.Attribute: a named
   numeric stat with a default value. */
package net.minecraft.world.entity.ai.attributes;

public abstract class Attribute {
    private final double defaultValue;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public double sanitizeValue(double value) {
        return value;
    }
}
