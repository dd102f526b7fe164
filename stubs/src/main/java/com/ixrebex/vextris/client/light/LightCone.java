/* Stand-in skeleton for com.ixrebex.vextris.client.light.LightCone: not yet written. */
package com.ixrebex.vextris.client.light;

public class LightCone {
}
