/* Stand-in skeleton for net.neoforged.fml.LogicalSide: not yet written. */
package net.neoforged.fml;

public enum LogicalSide {
}
