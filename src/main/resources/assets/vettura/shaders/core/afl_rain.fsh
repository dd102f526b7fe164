#version 150

uniform float RainAlpha;
uniform float FogStart;
uniform float FogEnd;
uniform int FogShape;

in vec3 pos;
in vec2 corner;
in vec4 light;

out vec4 fragColor;

void main() {
    float d = FogShape == 0 ? length(pos) : max(length(pos.xz), abs(pos.y));
    float fog = d <= FogStart ? 0.0 : d >= FogEnd ? 1.0 : smoothstep(FogStart, FogEnd, d);
    float alpha = RainAlpha * (1.0 - abs(corner.x * 2.0 - 1.0)) * (1.0 - fog);
    if (alpha <= 0.0) discard;
    fragColor = vec4(light.rgb * vec3(0.65, 0.7, 0.8), alpha);
}
