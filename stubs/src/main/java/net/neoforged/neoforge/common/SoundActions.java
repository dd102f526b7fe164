/* Stand-in skeleton for net.neoforged.neoforge.common.SoundActions: not yet written. */
package net.neoforged.neoforge.common;

public class SoundActions {
}
