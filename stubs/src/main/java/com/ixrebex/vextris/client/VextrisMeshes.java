/* Stand-in skeleton for com.ixrebex.vextris.client.VextrisMeshes: not yet written. */
package com.ixrebex.vextris.client;

public class VextrisMeshes {
}
