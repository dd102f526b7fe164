#version 150

// The box around one flame, corners relative to the camera; View turns them to the view.
in vec3 Position;

uniform mat4 ProjMat;
uniform mat4 View;

out vec3 pos;

void main() {
    gl_Position = ProjMat * View * vec4(Position, 1.0);
    pos = Position;
}
