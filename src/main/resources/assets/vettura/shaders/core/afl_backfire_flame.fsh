#version 150

// Shapes the flame inside its box by walking the view ray through it: a tongue along Axis from
// Origin, Shape.x long and Shape.y wide, flickering with Shape.z (time and seed) and as bright as
// Shape.w; drawn additively. With the camera inside the box (Inside 1) the walk starts at the
// camera and only the far faces are shaded, else it starts on the near faces.
uniform vec3 Origin;
uniform vec3 Axis;
uniform vec3 Side;
uniform vec3 Up;
uniform vec4 Shape;
uniform float Inside;

in vec3 pos;

out vec4 fragColor;

void main() {
    if (gl_FrontFacing == (Inside > 0.5)) discard;
    // The camera and the ray in the flame's frame: along, across, up.
    vec3 dir = normalize(pos);
    vec3 o = vec3(dot(-Origin, Axis), dot(-Origin, Side), dot(-Origin, Up));
    vec3 d = vec3(dot(dir, Axis), dot(dir, Side), dot(dir, Up)) + 1e-6;
    vec3 a = (vec3(0.0, -Shape.y, -Shape.y) - o) / d, b = (vec3(Shape.x, Shape.y, Shape.y) - o) / d;
    float enter = Inside > 0.5 ? 0.0 : length(pos);
    float leave = min(min(max(a.x, b.x), max(a.y, b.y)), max(a.z, b.z));
    vec3 glow = vec3(0.0);
    for (float i = 0.5; i < 16.0; i += 1.0) {
        vec3 p = o + d * mix(enter, leave, i / 16.0);
        float x = p.x / Shape.x;
        float flicker = 0.85 + 0.15 * sin(x * 17.0 - Shape.z * 40.0);
        float width = sqrt(clamp(x, 0.0, 1.0)) * (1.0 - x) * 1.6 * flicker;
        float heat = clamp(1.0 - length(p.yz) / Shape.y / max(width, 0.001), 0.0, 1.0) * step(0.0, x) * step(x, 1.0);
        glow += mix(vec3(1.0, 0.25, 0.02), vec3(1.0, 0.85, 0.5), heat * (1.0 - x)) * heat;
    }
    fragColor = vec4(glow * Shape.w * max(0.0, leave - enter) / (16.0 * Shape.y), 0.0);
}
