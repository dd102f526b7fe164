/* Stand-in for Minecraft 1.21.1's net.minecraft.ResourceLocationException: thrown for a malformed namespace:path id. */
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(final String message) {
        super(message);
    }
}
