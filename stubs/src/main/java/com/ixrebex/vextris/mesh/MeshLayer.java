/* Stand-in skeleton for com.ixrebex.vextris.mesh.MeshLayer: not yet written. */
package com.ixrebex.vextris.mesh;

public class MeshLayer {
}
