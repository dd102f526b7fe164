/* Stand-in skeleton for net.neoforged.neoforge.entity.PartEntity: not yet written. */
package net.neoforged.neoforge.entity;

public class PartEntity {
}
