/* Stand-in skeleton for com.ixrebex.vextris.mesh.CreaseSmoothing: not yet written. */
package com.ixrebex.vextris.mesh;

public class CreaseSmoothing {
}
