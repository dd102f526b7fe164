/* Stand-in skeleton for com.ixrebex.vextris.client.MeshRendering: not yet written. */
package com.ixrebex.vextris.client;

public class MeshRendering {
}
