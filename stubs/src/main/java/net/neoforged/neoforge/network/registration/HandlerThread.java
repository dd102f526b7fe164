/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.HandlerThread: whether a payload handler runs on the main thread or where the payload arrives. */
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
