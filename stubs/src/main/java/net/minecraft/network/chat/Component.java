/* Stand-in skeleton for net.minecraft.network.chat.Component: not yet written. */
package net.minecraft.network.chat;

public class Component {
}
