/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Lighting: the GUI/world light setups
   accept their calls and do nothing (no shader state here). */
package com.mojang.blaze3d.platform;

public class Lighting {
    private Lighting() {
    }

    public static void setupLevel() {
    }

    public static void setupNetherLevel() {
    }

    public static void setupFor3DItems() {
    }
}
