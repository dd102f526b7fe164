/* Stand-in skeleton for net.minecraft.network.syncher.SynchedEntityData: not yet written. */
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
