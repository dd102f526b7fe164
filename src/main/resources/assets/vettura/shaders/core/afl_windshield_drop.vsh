#version 150

// WindshieldRenderer's drop sprites, relative to the camera: Color holds the resting and running
// shape codes, the blend between them and the alpha; UV0 runs from -1 to 1 across and along the
// sprite; UV2 is its direction on the glass in 16383ths.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec3 pos;
out vec2 local;
flat out vec2 codes;
out float blend;
out float alpha;
out vec2 dir;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    pos = Position;
    local = UV0;
    codes = floor(Color.rg * 255.0 + 0.5);
    blend = Color.b;
    alpha = Color.a;
    dir = vec2(UV2) / 16383.0;
}
