/*
 * Holds the shared registries of shake and body-offset sources that CameraDirector reads each
 * frame; copy-on-write lists let sources register while the director iterates them.
 */
package com.ixrebex.vettura.client.camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where continuous camera devices register themselves.
 */
public final class CameraSources {

    /** Consulted once per frame, in registration order, by {@link CameraDirector}. */
    public static final List<CameraShake.Source> SHAKES = new CopyOnWriteArrayList<>();

    /** Camera offsets for an entity, summed by {@link CameraDirector#bodyOffset}. */
    public static final List<CameraDirector.BodyOffset> BODY_OFFSETS = new CopyOnWriteArrayList<>();

    private CameraSources() {
    }
}
