/* Stand-in skeleton for com.ixrebex.vextris.client.light.ShaderLights: not yet written. */
package com.ixrebex.vextris.client.light;

public class ShaderLights {
}
