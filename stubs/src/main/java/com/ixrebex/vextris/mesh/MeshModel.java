/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.mesh.MeshModel: an immutable mesh
 * model made of bones and parts. Every part hangs on a root bone and its corner positions are
 * relative to that root's pivot (parts of child bones are moved onto their root when built), so
 * a renderer translates to the root's pivot and draws parts(root). Deformed copies share the
 * unchanged parts and remember which bones had parts replaced.
 */
package com.ixrebex.vextris.mesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class MeshModel {
    private final List<MeshBone> roots;
    private final Map<String, MeshBone> bones;
    private final List<MeshPart> parts;
    private final Map<String, List<MeshPart>> byBone = new HashMap<>();
    private final Map<String, Map<MeshLayer, List<MeshPart>>> byLayer = new HashMap<>();
    private final Set<String> deformedBones;
    private final boolean translucent;
    private final boolean smoothParts;

    private MeshModel(List<MeshBone> roots, Map<String, MeshBone> bones, List<MeshPart> parts,
                      Set<String> deformedBones) {
        this.roots = roots;
        this.bones = bones;
        this.parts = Collections.unmodifiableList(parts);
        this.deformedBones = Set.copyOf(deformedBones);
        boolean t = false;
        boolean s = false;
        Map<String, List<MeshPart>> all = new HashMap<>();
        Map<String, Map<MeshLayer, List<MeshPart>>> layered = new HashMap<>();
        for (MeshPart p : parts) {
            t |= p.layer() == MeshLayer.TRANSLUCENT;
            s |= p.smooth();
            all.computeIfAbsent(p.bone(), k -> new ArrayList<>()).add(p);
            layered.computeIfAbsent(p.bone(), k -> new EnumMap<>(MeshLayer.class))
                    .computeIfAbsent(p.layer(), k -> new ArrayList<>()).add(p);
        }
        all.forEach((k, v) -> byBone.put(k, List.copyOf(v)));
        layered.forEach((k, m) -> {
            Map<MeshLayer, List<MeshPart>> copy = new EnumMap<>(MeshLayer.class);
            m.forEach((l, v) -> copy.put(l, List.copyOf(v)));
            byLayer.put(k, copy);
        });
        this.translucent = t;
        this.smoothParts = s;
    }

    public List<MeshBone> roots() {
        return roots;
    }

    public List<MeshPart> allParts() {
        return parts;
    }

    /** The parts on a root bone, in both layers; empty for an unknown bone. */
    public List<MeshPart> parts(String bone) {
        return byBone.getOrDefault(bone, List.of());
    }

    public List<MeshPart> parts(String bone, MeshLayer layer) {
        Map<MeshLayer, List<MeshPart>> m = byLayer.get(bone);
        return m == null ? List.of() : m.getOrDefault(layer, List.of());
    }

    /** Any bone by name, root or child; null when there is none. */
    public @Nullable MeshBone bone(String name) {
        return bones.get(name);
    }

    public boolean hasTranslucent() {
        return translucent;
    }

    public boolean hasSmoothParts() {
        return smoothParts;
    }

    /** True for a copy made by {@link #deformed} in which some part was replaced. */
    public boolean isDeformed() {
        return !deformedBones.isEmpty();
    }

    /** True when this bone has a replaced part. */
    public boolean isDeformed(String bone) {
        return deformedBones.contains(bone);
    }

    /**
     * A copy in which every part is passed to {@code change}, in order; a null or identical
     * result keeps the part.
     */
    public MeshModel deformed(Function<MeshPart, MeshPart> change) {
        List<MeshPart> out = new ArrayList<>(parts.size());
        Set<String> bent = new HashSet<>(deformedBones);
        for (MeshPart p : parts) {
            MeshPart q = change.apply(p);
            if (q == null || q == p) {
                out.add(p);
            } else {
                out.add(q);
                bent.add(q.bone());
            }
        }
        return new MeshModel(roots, bones, out, bent);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects bones and parts. Part vertices are {x, y, z[, u, v]} relative to their bone's
     * pivot, UVs in 0..1; faces index vertices (3 or more each, counter-clockwise); normals are
     * one per vertex, and a null array or entry is filled by the crease smoothing or, without one,
     * by the face's own facet normal. Bones not declared with {@link #bone} become roots with
     * pivot 0. Pivots are in model space.
     */
    public static final class Builder {
        private final Map<String, BoneSpec> bones = new LinkedHashMap<>();
        private final List<PartSpec> parts = new ArrayList<>();
        private int textureWidth = 16;
        private int textureHeight = 16;

        private record BoneSpec(String name, float x, float y, float z, @Nullable String parent, boolean never) {}

        private record PartSpec(String name, String bone, MeshLayer layer, float[] data, int[] starts) {}

        private Builder() {}

        /** The texture's size in pixels; UVs stay in 0..1, so it is only checked and kept here. */
        public Builder textureSize(int width, int height) {
            if (width <= 0 || height <= 0) throw new IllegalArgumentException("texture size " + width + "x" + height);
            textureWidth = width;
            textureHeight = height;
            return this;
        }

        /** Declares a bone with its model-space pivot and optional parent. */
        public Builder bone(String name, float pivotX, float pivotY, float pivotZ, @Nullable String parent,
                            boolean neverRender) {
            bones.put(name, new BoneSpec(name, pivotX, pivotY, pivotZ, parent, neverRender));
            return this;
        }

        public Builder part(String name, String bone, MeshLayer layer, float[][] verts, int[][] faces,
                            @Nullable float[][] normals) {
            return part(name, bone, layer, verts, faces, normals, null);
        }

        public Builder part(String name, String bone, MeshLayer layer, float[][] verts, int[][] faces,
                            @Nullable float[][] normals, @Nullable CreaseSmoothing crease) {
            int corners = 0;
            int count = 0;
            for (int[] face : faces) {
                if (face == null || face.length < 3) continue;
                for (int i : face)
                    if (i < 0 || i >= verts.length)
                        throw new IllegalArgumentException("part " + name + ": vertex " + i + " of " + verts.length);
                corners += face.length;
                count++;
            }
            float[] data = new float[corners * MeshPart.CHANNELS];
            int[] starts = new int[count + 1];
            boolean[] given = new boolean[corners];
            int c = 0;
            int f = 0;
            for (int[] face : faces) {
                if (face == null || face.length < 3) continue;
                starts[f++] = c;
                for (int i : face) {
                    float[] v = verts[i];
                    int at = c * MeshPart.CHANNELS;
                    data[at] = v[0];
                    data[at + 1] = v[1];
                    data[at + 2] = v[2];
                    data[at + 3] = v.length > 4 ? v[3] : 0f;
                    data[at + 4] = v.length > 4 ? v[4] : 0f;
                    float[] n = normals != null && i < normals.length ? normals[i] : null;
                    float l = n == null ? 0f : (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
                    if (l > 1e-12f) {
                        data[at + 5] = n[0] / l;
                        data[at + 6] = n[1] / l;
                        data[at + 7] = n[2] / l;
                        given[c] = true;
                    }
                    c++;
                }
            }
            starts[count] = c;
            fillNormals(data, starts, given, crease);
            parts.add(new PartSpec(name, bone, layer, data, starts));
            return this;
        }

        /** Fills the corners with no given normal from the crease smoothing or the facet normal. */
        private static void fillNormals(float[] data, int[] starts, boolean[] given, @Nullable CreaseSmoothing crease) {
            float[] smooth = crease != null ? crease.normals(data, MeshPart.CHANNELS, starts) : null;
            float[] facet = smooth == null ? MeshPart.facetNormals(data, MeshPart.CHANNELS, starts) : null;
            for (int f = 0; f + 1 < starts.length; f++)
                for (int c = starts[f]; c < starts[f + 1]; c++) {
                    if (given[c]) continue;
                    float x, y, z;
                    if (smooth != null) {
                        x = smooth[c * 3];
                        y = smooth[c * 3 + 1];
                        z = smooth[c * 3 + 2];
                    } else {
                        x = facet[f * 3];
                        y = facet[f * 3 + 1];
                        z = facet[f * 3 + 2];
                        float l = (float) Math.sqrt(x * x + y * y + z * z);
                        if (l < 1e-12f) {
                            x = 0f;
                            y = 1f;
                            z = 0f;
                        } else {
                            x /= l;
                            y /= l;
                            z /= l;
                        }
                    }
                    int at = c * MeshPart.CHANNELS;
                    data[at + 5] = x;
                    data[at + 6] = y;
                    data[at + 7] = z;
                }
        }

        public MeshModel build() {
            Map<String, BoneSpec> all = new LinkedHashMap<>(bones);
            for (PartSpec p : parts) all.putIfAbsent(p.bone(), new BoneSpec(p.bone(), 0f, 0f, 0f, null, false));
            Map<String, List<String>> children = new LinkedHashMap<>();
            List<String> rootNames = new ArrayList<>();
            Map<String, String> rootOf = new HashMap<>();
            for (BoneSpec b : all.values()) {
                String root = root(all, b.name());
                rootOf.put(b.name(), root);
                if (root.equals(b.name())) rootNames.add(b.name());
                else children.computeIfAbsent(b.parent(), k -> new ArrayList<>()).add(b.name());
            }
            Map<String, MeshBone> made = new HashMap<>();
            List<MeshBone> roots = new ArrayList<>();
            for (String r : rootNames) roots.add(make(r, all, children, made));
            List<MeshPart> built = new ArrayList<>(parts.size());
            for (PartSpec p : parts) {
                BoneSpec own = all.get(p.bone());
                BoneSpec root = all.get(rootOf.get(p.bone()));
                float dx = own.x() - root.x();
                float dy = own.y() - root.y();
                float dz = own.z() - root.z();
                float[] data = p.data();
                if (dx != 0f || dy != 0f || dz != 0f)
                    for (int at = 0; at < data.length; at += MeshPart.CHANNELS) {
                        data[at] += dx;
                        data[at + 1] += dy;
                        data[at + 2] += dz;
                    }
                built.add(new MeshPart(p.name(), root.name(), p.layer(), data, p.starts()));
            }
            parts.clear();
            return new MeshModel(List.copyOf(roots), Map.copyOf(made), built, Set.of());
        }

        /** The root above a bone; a missing parent ends the climb, a cycle is refused. */
        private static String root(Map<String, BoneSpec> all, String name) {
            Set<String> seen = new HashSet<>();
            String at = name;
            while (true) {
                if (!seen.add(at)) throw new IllegalArgumentException("bone " + name + " is its own ancestor");
                BoneSpec b = all.get(at);
                if (b.parent() == null || !all.containsKey(b.parent())) return at;
                at = b.parent();
            }
        }

        private static MeshBone make(String name, Map<String, BoneSpec> all, Map<String, List<String>> children,
                                     Map<String, MeshBone> made) {
            List<MeshBone> kids = new ArrayList<>();
            for (String c : children.getOrDefault(name, List.of()))
                if (!made.containsKey(c)) kids.add(make(c, all, children, made));
            BoneSpec b = all.get(name);
            MeshBone bone = new MeshBone(name, b.never(), b.x(), b.y(), b.z(), kids);
            made.put(name, bone);
            return bone;
        }
    }
}
