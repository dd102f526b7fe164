#version 150

// Drops, trails and wiper water on a pane, blended over the copied scene: each bends the scene
// behind it by its slope and catches the ambient light (the cab's from inside) and the sky.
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
uniform sampler2D Drops;

in vec3 pos;
in vec2 local;
flat in vec2 codes;
in float blend;
in float alpha;
in vec2 dir;

out vec4 fragColor;

// The drop texture holds 16 by 16 cells, one per shape code (0-23 resting drops, 24-31 running
// ones, 255 the line): red and green the slope across and along the sprite (0.5 flat), alpha the
// cover. A sprite mixes its resting and running shapes by blend.
vec4 shape(float code) {
    vec2 cell = vec2(mod(code, 16.0), floor(code / 16.0));
    return texture(Drops, (cell + local * 0.5 + 0.5) / 16.0);
}

// Distance from the camera of a depth; the copied scene hides the water where it is nearer.
float away(float depth) {
    return ProjMat[3][2] / (depth * 2.0 - 1.0 + ProjMat[2][2]);
}

void main() {
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(Scene, 0));
    vec4 s = mix(shape(codes.x), shape(codes.y), blend);
    float a = s.a * alpha;
    if (a <= 0.0 || away(texture(SceneDepth, screen).r) < away(gl_FragCoord.z) - 0.05) discard;
    vec2 n = (s.rg - 0.5) * 2.0;
    vec2 slope = n.x * vec2(dir.y, -dir.x) + n.y * dir;
    vec2 shift = (ModelViewMat * vec4(GlassAcross * slope.x + GlassUp * slope.y, 0.0)).xy * -0.05;
    float edge = pow(1.0 - abs(dot(normalize(pos), GlassOut)), 4.0);
    vec3 color = texture(Scene, screen + shift).rgb * 0.9 + mix(SkyLight, Interior, Inside) * 0.2 + SkyLight * edge * 0.5;
    fragColor = vec4(color, a);
}
