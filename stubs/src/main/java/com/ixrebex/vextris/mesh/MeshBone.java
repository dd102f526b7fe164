/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.mesh.MeshBone: one bone of a mesh
 * model, with its pivot in model space, a never-render flag and its child bones.
 */
package com.ixrebex.vextris.mesh;

import java.util.List;

public record MeshBone(String name, boolean neverRender, float pivotX, float pivotY, float pivotZ,
                       List<MeshBone> children) {
    public MeshBone {
        children = List.copyOf(children);
    }
}
