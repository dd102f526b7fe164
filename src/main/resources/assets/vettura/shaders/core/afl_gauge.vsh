#version 150

// GaugeProgram's quad: UV0 runs from 0 to the square's size in device pixels.
in vec3 Position;
in vec2 UV0;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 pixel;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    pixel = UV0;
}
