/* Stand-in skeleton for com.ixrebex.vextris.client.MeshGpuCache: not yet written. */
package com.ixrebex.vextris.client;

public class MeshGpuCache {
}
