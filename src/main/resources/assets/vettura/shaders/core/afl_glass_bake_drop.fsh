#version 150

// Drops baked over the film in the glass map: their slope in the glass's (u, s) as red and
// green (0.5 flat), premultiplied by their cover, within the pane's outline.
uniform sampler2D Drops;
uniform vec4 Outline;
uniform vec3 Span;

in vec2 uv;
in vec2 local;
flat in vec2 codes;
in float blend;
in float alpha;
in vec2 dir;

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

// The drop texture holds 16 by 16 cells, one per shape code (0-23 resting drops, 24-31 running
// ones, 255 the line): red and green the slope across and along the sprite (0.5 flat), alpha the
// cover. A sprite mixes its resting and running shapes by blend.
vec4 shape(float code) {
    vec2 cell = vec2(mod(code, 16.0), floor(code / 16.0));
    return texture(Drops, (cell + local * 0.5 + 0.5) / 16.0);
}

void main() {
    vec4 s = mix(shape(codes.x), shape(codes.y), blend);
    float a = s.a * alpha;
    if (a <= 0.0 || outline(uv) < 0.0) discard;
    vec2 n = (s.rg - 0.5) * 2.0;
    vec2 slope = n.x * vec2(dir.y, -dir.x) + n.y * dir;
    fragColor = vec4(vec3(0.5 + 0.5 * slope, 0.0) * a, a);
}
