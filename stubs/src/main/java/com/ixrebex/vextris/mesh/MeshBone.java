/* Stand-in skeleton for com.ixrebex.vextris.mesh.MeshBone: not yet written. */
package com.ixrebex.vextris.mesh;

public class MeshBone {
}
