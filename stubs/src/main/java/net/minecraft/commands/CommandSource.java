/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSource: whatever a command's feedback goes to. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/**
 * Receives command feedback; NULL drops every message and accepts neither success nor failure
 * output.
 */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(final Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
