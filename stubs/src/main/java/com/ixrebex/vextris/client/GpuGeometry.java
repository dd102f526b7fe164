/* Stand-in skeleton for com.ixrebex.vextris.client.GpuGeometry: not yet written. */
package com.ixrebex.vextris.client;

public class GpuGeometry {
}
