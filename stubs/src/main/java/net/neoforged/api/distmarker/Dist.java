/* Stand-in skeleton for net.neoforged.api.distmarker.Dist: not yet written. */
package net.neoforged.api.distmarker;

public enum Dist {
}
