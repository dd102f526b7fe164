/* Stand-in skeleton for net.neoforged.neoforge.common.util.FakePlayerFactory: not yet written. */
package net.neoforged.neoforge.common.util;

public class FakePlayerFactory {
}
