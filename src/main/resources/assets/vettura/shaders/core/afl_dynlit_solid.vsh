#version 150

// Solid blocks in the block vertex format, for DynamicLitPrograms: as the game's solid program,
// with the lightmap colour kept apart so the fragment stage can add the dynamic lights to it.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;

out float vertexDistance;
out vec4 vertexColor;
out vec3 lightColor;
out vec2 texCoord0;
out vec3 pos;
out vec3 normal;

void main() {
    pos = Position + ChunkOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = FogShape == 0 ? length(pos) : max(length(pos.xz), abs(pos.y));
    vertexColor = Color;
    lightColor = texture(Sampler2, clamp(vec2(UV2) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0))).rgb;
    texCoord0 = UV0;
    normal = Normal;
}
