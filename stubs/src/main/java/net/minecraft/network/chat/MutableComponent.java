/* Stand-in skeleton for net.minecraft.network.chat.MutableComponent: not yet written. */
package net.minecraft.network.chat;

public class MutableComponent {
}
