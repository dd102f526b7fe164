/* Stand-in skeleton for net.neoforged.neoforge.common.Tags: not yet written. */
package net.neoforged.neoforge.common;

public class Tags {
}
