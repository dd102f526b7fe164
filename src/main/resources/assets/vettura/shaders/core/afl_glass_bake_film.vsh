#version 150

// A pane's film quad in the glass's (u, s), drawn into the pane's rectangle of the glass map:
// Box is the (u, s) that rectangle spans.
in vec3 Position;
in vec2 UV0;

uniform vec4 Box;

out vec2 uv;

void main() {
    gl_Position = vec4((Position.xy - Box.xy) / (Box.zw - Box.xy) * 2.0 - 1.0, 0.0, 1.0);
    uv = UV0;
}
