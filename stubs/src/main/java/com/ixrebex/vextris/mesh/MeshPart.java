/* Stand-in skeleton for com.ixrebex.vextris.mesh.MeshPart: not yet written. */
package com.ixrebex.vextris.mesh;

public class MeshPart {
}
