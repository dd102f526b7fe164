/* Stand-in skeleton for com.ixrebex.vextris.mesh.MeshModel: not yet written. */
package com.ixrebex.vextris.mesh;

public class MeshModel {
}
