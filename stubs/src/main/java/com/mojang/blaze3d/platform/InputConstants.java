/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants: GLFW key codes, the
   Key value type (type + code, compared by value) and its Type enum. There is no real window: the
   raw keys held are those a launcher or test sets with setKeyDown (GLFW's key state in the game). */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_RETURN = 257;
    public static final int KEY_ENTER = KEY_RETURN;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    private static final java.util.Set<Integer> HELD = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /** Holds or lets go of a raw key (launcher/test hook; the window's key state in the game). */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key getOrCreate(int value) {
            return map.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + (v == -1 ? "unknown" : v), this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
