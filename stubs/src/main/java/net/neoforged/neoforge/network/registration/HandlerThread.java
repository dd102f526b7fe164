/* Stand-in skeleton for net.neoforged.neoforge.network.registration.HandlerThread: not yet written. */
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
}
