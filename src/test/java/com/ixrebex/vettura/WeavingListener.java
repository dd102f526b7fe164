package com.ixrebex.vettura;

import net.neoforged.api.distmarker.Dist;

import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.launcher.LauncherDiscoveryListener;
import org.junit.platform.launcher.LauncherDiscoveryRequest;

import standin.Weaving;

/**
 * Weaves the game's classes before JUnit looks at a test class (whose members name game classes),
 * as the start does before the launcher: for the client side when the test class is one of the
 * mod's client package, else for a dedicated server. Surefire runs each test class in its own JVM
 * (with vettura.weave set); its own look at the test classes in Maven's JVM weaves nothing.
 */
public final class WeavingListener implements LauncherDiscoveryListener {
    @Override
    public void launcherDiscoveryStarted(LauncherDiscoveryRequest request) {
        if (!Boolean.getBoolean("vettura.weave")) return;
        for (ClassSelector selector : request.getSelectorsByType(ClassSelector.class)) {
            Weaving.weave(selector.getClassName().startsWith("com.ixrebex.vettura.client.") ? Dist.CLIENT
                    : Dist.DEDICATED_SERVER);
        }
    }
}
