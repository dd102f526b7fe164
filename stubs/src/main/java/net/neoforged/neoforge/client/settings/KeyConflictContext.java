/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.settings.KeyConflictContext: the
   built-in contexts; IN_GAME is active with no screen open, GUI with one open. */
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return true;
        }
    },
    GUI {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            // A missing Minecraft instance counts as no screen open here and in IN_GAME below,
            // whereas NeoForge reads Minecraft.getInstance().screen without a null check.
            return mc != null && mc.screen != null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            return mc == null || mc.screen == null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    }
}
