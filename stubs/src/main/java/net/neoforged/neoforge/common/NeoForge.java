/* Stand-in skeleton for net.neoforged.neoforge.common.NeoForge: not yet written. */
package net.neoforged.neoforge.common;

public class NeoForge {
}
