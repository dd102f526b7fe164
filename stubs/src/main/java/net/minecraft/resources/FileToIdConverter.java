/* Stand-in skeleton for net.minecraft.resources.FileToIdConverter: not yet written. */
package net.minecraft.resources;

public class FileToIdConverter {
}
