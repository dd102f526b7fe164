/* Stand-in for the Vextris mesh library's com.ixrebex.vextris.mesh.MeshLayer: the render layer a mesh part belongs to. */
package com.ixrebex.vextris.mesh;

public enum MeshLayer {
    CUTOUT,
    TRANSLUCENT
}
