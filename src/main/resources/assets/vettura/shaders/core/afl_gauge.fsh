#version 150

// Each band is four vec4, as GaugeProgram packs them: outer radius, width, start, span;
// segments, gap, from, to; lit colour and alpha; back colour and alpha. Shaded as Gauge rasters
// a band on the CPU: its back, then its lit stretch, band over band.
uniform vec4 Bands[192];
uniform int BandCount;
uniform vec2 Center;

in vec2 pixel;

out vec4 fragColor;

// Signed distance along the circle of radius rr from the angle rel to the stretch a..b.
float arc(float rel, float a, float b, float rr) {
    float deg = rel >= a && rel <= b ? -min(rel - a, b - rel) : min(mod(a - rel, 360.0), mod(rel - b, 360.0));
    return radians(deg) * rr;
}

vec4 over(vec4 dst, vec3 rgb, float a) {
    float sum = a + dst.a * (1.0 - a);
    return sum <= 0.0 ? dst : vec4((rgb * a + dst.rgb * dst.a * (1.0 - a)) / sum, sum);
}

void main() {
    vec2 d = pixel - Center;
    float rr = length(d);
    vec4 color = vec4(0.0);
    for (int i = 0; i < BandCount; i++) {
        vec4 g = Bands[i * 4], s = Bands[i * 4 + 1], lit = Bands[i * 4 + 2], back = Bands[i * 4 + 3];
        float rel = mod(degrees(atan(d.x, -d.y)) - g.z, 360.0);
        float span = clamp(g.w, 0.0, 360.0);
        int cells = max(1, int(s.x));
        float cell = span / float(cells);
        float from = clamp(s.z, 0.0, 1.0), to = clamp(s.w, 0.0, 1.0);
        float radial = max(rr - g.x, g.x - g.y - rr);
        float dist = span >= 360.0 ? radial : max(radial, arc(rel, 0.0, span, rr));
        float litDist = 1e9;
        if (cells > 1) {
            int k = int(clamp(floor(rel / cell), 0.0, float(cells - 1)));
            float into = rel - float(k) * cell;
            float edge = min(k > 0 ? into : 1e9, k < cells - 1 ? cell - into : 1e9);
            if (edge < 1e9) dist = max(dist, s.y / 2.0 - radians(edge) * rr);
            float middle = (float(k) + 0.5) / float(cells);
            if (middle >= from && middle <= to) litDist = dist;
        } else if (to > from) {
            litDist = max(dist, arc(rel, from * span, to * span, rr));
        }
        float whole = clamp(0.5 - dist, 0.0, 1.0), on = clamp(0.5 - litDist, 0.0, 1.0);
        color = over(color, back.rgb, back.a * max(0.0, whole - on));
        color = over(color, lit.rgb, lit.a * on);
    }
    fragColor = color;
}
