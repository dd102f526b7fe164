#version 150

// @afl:dynamic_light - DynamicLightShaders pastes afl_dynamic_light.glsl in ahead of main, which
// gives afl_lit.
uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in float vertexDistance;
in vec4 vertexColor;
in vec3 lightColor;
in vec2 texCoord0;
in vec3 pos;
in vec3 normal;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    color.rgb *= afl_lit(lightColor, pos, normalize(normal));
    float fog = vertexDistance <= FogStart ? 0.0
            : vertexDistance >= FogEnd ? 1.0 : smoothstep(FogStart, FogEnd, vertexDistance);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
