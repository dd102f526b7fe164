#version 150

// Smears the copied scene along lines from the point the truck heads for, by Strength, except
// where the depth (the terrain's when ByTerrain is 1) puts the pixel inside the box kept around
// the truck. Positions and axes are in view space; Projection is m00, m11, m22, m32.
uniform sampler2D Scene;
uniform sampler2D SceneDepth;
uniform sampler2D TerrainDepth;
uniform float ByTerrain;
uniform vec4 Projection;
uniform vec3 Way;
uniform float Strength;
uniform vec3 KeepCenter;
uniform vec4 KeepX;
uniform vec4 KeepY;
uniform vec4 KeepZ;

in vec2 ndc;

out vec4 fragColor;

void main() {
    vec2 uv = ndc * 0.5 + 0.5;
    float depth = mix(texture(SceneDepth, uv).r, texture(TerrainDepth, uv).r, ByTerrain);
    float z = -Projection.w / (depth * 2.0 - 1.0 + Projection.z);
    vec3 q = vec3(ndc.x * -z / Projection.x, ndc.y * -z / Projection.y, z) - KeepCenter;
    bool kept = abs(dot(q, KeepX.xyz)) < KeepX.w && abs(dot(q, KeepY.xyz)) < KeepY.w
            && abs(dot(q, KeepZ.xyz)) < KeepZ.w;
    vec3 color = texture(Scene, uv).rgb;
    if (!kept) {
        vec3 w = Way.z > 0.0 ? -Way : Way;
        vec2 focus = vec2(w.x * Projection.x, w.y * Projection.y) / max(-w.z, 0.05) * 0.5 + 0.5;
        vec2 stride = (uv - focus) * Strength / 4.0;
        for (int i = -4; i <= 4; i++) {
            if (i != 0) color += texture(Scene, uv + stride * float(i)).rgb;
        }
        color /= 9.0;
    }
    fragColor = vec4(color, 1.0);
}
