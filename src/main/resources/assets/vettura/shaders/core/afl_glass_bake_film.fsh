#version 150

// The wet film baked into the glass map for the shader pack: red and green the film's slope
// (0.5 flat, from Beads as on screen), blue the wiper streak, alpha the cover. Outside the
// pane's outline the map keeps its dry clear colour.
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

void main() {
    if (outline(uv) < 0.0) discard;
    vec2 wet = water(uv);
    vec4 bead = texture(Beads, uv * 6.0);
    float cover = clamp(wet.x * 2.2, 0.0, 1.0) * bead.a;
    fragColor = vec4(0.5 + (bead.rg - 0.5) * cover, wet.y, cover);
}
