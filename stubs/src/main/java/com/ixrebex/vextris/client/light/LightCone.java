/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.client.light.LightCone: the shape of
 * a spotlight handed to ShaderLights. Angles in degrees (aim down, half-width across, spread below
 * and above the aim), then reach, near and far strength, right-hand reach, near distance, how far
 * the light reaches behind, and the strength lost below the cone; plain data.
 */
package com.ixrebex.vextris.client.light;

public record LightCone(double aimDown, double across, double below, double above, float reach, float near,
                        float far, float rightReach, float nearDistance, float back, float belowLoss) {}
