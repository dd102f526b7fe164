/* Stand-in skeleton for net.neoforged.neoforge.client.gui.IConfigScreenFactory: not yet written. */
package net.neoforged.neoforge.client.gui;

public interface IConfigScreenFactory {
}
