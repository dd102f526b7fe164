/* Stand-in skeleton for com.ixrebex.vextris.client.MeshRenderer: not yet written. */
package com.ixrebex.vextris.client;

public class MeshRenderer {
}
