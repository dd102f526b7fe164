// Dynamic lights, pasted by DynamicLightShaders ahead of main() in the shaders it patches and set
// by DynamicLights.bind. Positions are relative to the camera. Each light is six vec4: position
// and reach; forward and near; up and far; aim down, across, below and above (radians); colour
// and right reach; occluder, near distance, back and below loss.
uniform int afl_LightCount;
uniform vec4 afl_Lights[144];
uniform vec4 afl_Occluders[8];
uniform sampler3D afl_OccTex;
uniform ivec3 afl_CamBlock;
uniform vec3 afl_CamFrac;
uniform ivec3 afl_OccMin;
uniform mat4 afl_ClipToWorld;
uniform vec2 afl_ScreenSize;
uniform float afl_Gamma;

// The fragment's position, from its window position and depth.
vec3 afl_fragPos() {
    vec4 p = afl_ClipToWorld * vec4(gl_FragCoord.xy / afl_ScreenSize * 2.0 - 1.0, gl_FragCoord.z * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

// The surface normal at p, facing the camera.
vec3 afl_normal(vec3 p) {
    vec3 n = normalize(cross(dFdx(p), dFdy(p)));
    return dot(n, p) > 0.0 ? -n : n;
}

// Whether the block grid (OccupancyGrid: 255 a full block, 1..254 the top of a block standing on
// its floor) holds something at p; outside the grid nothing does.
bool afl_solid(vec3 p) {
    vec3 w = afl_CamFrac + p;
    ivec3 b = afl_CamBlock + ivec3(floor(w));
    if (any(lessThan(b, afl_OccMin)) || any(greaterThanEqual(b, afl_OccMin + 128))) return false;
    float v = texelFetch(afl_OccTex, b & 127, 0).r * 255.0;
    return v > 254.5 || (v > 0.5 && fract(w.y) <= (v - 1.0) / 253.0);
}

// 1 when no block stands between p and the occluder probe o, else 0.
float afl_open(vec3 p, vec3 o) {
    vec3 d = o - p;
    int n = int(min(48.0, ceil(length(d) / 0.3)));
    for (int i = 1; i < n; i++) {
        if (afl_solid(p + d * (float(i) / float(n)))) return 0.0;
    }
    return 1.0;
}

// Light i's strength at p in light levels, scored as HeadlightBeam scores a point.
float afl_beam(int i, vec3 p) {
    vec4 a = afl_Lights[i * 6], f = afl_Lights[i * 6 + 1], u = afl_Lights[i * 6 + 2];
    vec4 g = afl_Lights[i * 6 + 3], c = afl_Lights[i * 6 + 4], m = afl_Lights[i * 6 + 5];
    vec3 v = p - a.xyz;
    float x = dot(v, f.xyz), y = dot(v, cross(f.xyz, u.xyz)), z = dot(v, u.xyz);
    if (x <= 0.0) return 0.0;
    float share = atan(y, x + m.z) / g.y;
    float up = atan(z, length(vec2(x, y))) + g.x;
    float vs = up < 0.0 ? -up / g.z : up / g.w;
    float reach = a.w * (1.0 + c.w * max(0.0, share));
    float d = length(v), farAt = reach * 0.7;
    if (abs(share) >= 1.0 || (vs >= 1.0 && up > 0.0) || d >= reach) return 0.0;
    float along = d <= m.y ? 1.0 : d <= farAt
            ? 1.0 - (1.0 - u.w / f.w) * log(d / m.y) / log(farAt / m.y)
            : u.w / f.w * (1.0 - smoothstep(farAt, reach, d));
    float vertical = up > 0.0 ? 1.0 - vs * vs : 1.0 - m.w * min(1.0, vs * vs);
    return f.w * along * (1.0 - share * share) * vertical;
}

// The lightmap colour lm with the lights added, for a surface at p facing n. The lights come
// sorted by occluder, so one grid walk serves every light of the same occluder.
vec3 afl_lit(vec3 lm, vec3 p, vec3 n) {
    vec3 add = vec3(0.0);
    int occ = -1;
    float open = 0.0;
    for (int i = 0; i < afl_LightCount; i++) {
        float s = afl_beam(i, p) * clamp(4.0 * dot(n, normalize(afl_Lights[i * 6].xyz - p)), 0.0, 1.0);
        if (s <= 0.0) continue;
        int o = int(afl_Lights[i * 6 + 5].x);
        if (o != occ) {
            occ = o;
            open = afl_open(p + n * 0.05, afl_Occluders[o].xyz);
        }
        add += afl_Lights[i * 6 + 4].rgb * s * open / 15.0;
    }
    add = min(add, vec3(1.0));
    // Brightened by the gamma option as the game's lightmap is.
    return min(lm + mix(add, 1.0 - pow(1.0 - add, vec3(4.0)), afl_Gamma), vec3(1.0));
}
