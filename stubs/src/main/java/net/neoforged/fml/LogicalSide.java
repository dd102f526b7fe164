/* Stand-in for NeoForge 21.1's net.neoforged.fml.LogicalSide: the logical side, client or server. */
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
