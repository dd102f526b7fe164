#version 150

// The wet film on a pane, blended over the copied scene: the film bends the scene behind it by
// the beads' slope (Beads: red, green the slope, 0.5 flat; alpha the cover), catches the sky
// towards the edge of view and the ambient light (the cab's from inside).
uniform sampler2D Scene;
uniform sampler2D SceneDepth;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 SkyLight;
uniform vec3 Interior;
uniform float Inside;
uniform vec3 GlassAcross;
uniform vec3 GlassUp;
uniform vec3 GlassOut;
uniform sampler2D Film;
uniform sampler2D Beads;
uniform float Outside;
uniform vec4 Outline;
uniform vec3 Span;
uniform vec4 FilmRect;
uniform vec4 Pivots;
uniform vec4 Blades;
uniform vec4 Sweeps;
uniform vec4 WiperFrames;

in vec3 pos;
in vec2 uv;

out vec4 fragColor;

// Signed distance to the pane's outline, positive inside, as TruckGlass.Pane.inside: u runs from
// Outline.x + Outline.y * s to Outline.z + Outline.w * s, s from Span.x to Span.y, and the corners
// are rounded by Span.z.
float outline(vec2 p) {
    float r = Span.z, lo = Span.x + r, hi = Span.y - r;
    float la = Outline.x + r * sqrt(1.0 + Outline.y * Outline.y);
    float ra = Outline.z - r * sqrt(1.0 + Outline.w * Outline.w);
    vec2 q[4] = vec2[4](vec2(la + Outline.y * lo, lo), vec2(ra + Outline.w * lo, lo),
            vec2(ra + Outline.w * hi, hi), vec2(la + Outline.y * hi, hi));
    float edge = -1e9, nearest = 1e9;
    for (int i = 0; i < 4; i++) {
        vec2 e = q[(i + 1) & 3] - q[i], w = p - q[i];
        edge = max(edge, (w.x * e.y - w.y * e.x) / length(e));
        nearest = min(nearest, length(w - e * clamp(dot(w, e) / dot(e, e), 0.0, 1.0)));
    }
    return r - (edge <= 0.0 ? edge : nearest);
}

// Whether a wiper sweeps p: its pivot, the blade's reach along the arm, its sweep, the blade's
// offset from the arm line, its rest direction and its sense (WindshieldGlass.Wiper).
bool swept(vec2 p, vec2 pivot, vec2 blade, float sweep, float rs, float park, float sense) {
    vec2 d = p - pivot;
    vec2 l = vec2(d.x * cos(park) + d.y * sin(park), sense * (d.y * cos(park) - d.x * sin(park)));
    float r2 = dot(l, l) - rs * rs;
    if (r2 <= 0.0) return false;
    float along = sqrt(r2), turn = atan(l.y, l.x) - atan(rs, along);
    return along >= blade.x && along <= blade.y && turn >= 0.0 && turn <= sweep;
}

// The wetness and streak at p: the film texture (wetness red, streak green, over FilmRect) where
// a wiper sweeps, elsewhere the level outside.
vec2 water(vec2 p) {
    bool wiped = swept(p, Pivots.xy, Blades.xy, Sweeps.x, Sweeps.z, WiperFrames.x, WiperFrames.y)
            || swept(p, Pivots.zw, Blades.zw, Sweeps.y, Sweeps.w, WiperFrames.z, WiperFrames.w);
    return wiped ? texture(Film, (p - FilmRect.xy) / FilmRect.zw).rg : vec2(Outside, 0.0);
}

// Distance from the camera of a depth; the copied scene hides the water where it is nearer.
float away(float depth) {
    return ProjMat[3][2] / (depth * 2.0 - 1.0 + ProjMat[2][2]);
}

void main() {
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(Scene, 0));
    if (outline(uv) < 0.0 || away(texture(SceneDepth, screen).r) < away(gl_FragCoord.z) - 0.05) discard;
    vec2 wet = water(uv);
    vec4 bead = texture(Beads, uv * 6.0);
    float cover = clamp(wet.x * 2.2, 0.0, 1.0) * bead.a;
    vec2 slope = (bead.rg - 0.5) * cover;
    vec2 shift = (ModelViewMat * vec4(GlassAcross * slope.x + GlassUp * slope.y, 0.0)).xy * 0.04;
    vec3 behind = textureLod(Scene, screen + shift, 2.0 * cover).rgb;
    float edge = pow(1.0 - abs(dot(normalize(pos), GlassOut)), 4.0);
    vec3 color = behind + mix(SkyLight, Interior, Inside) * (0.15 * cover + 0.4 * wet.y) + SkyLight * edge * cover;
    fragColor = vec4(color, clamp(cover + 0.5 * wet.y, 0.0, 1.0));
}
