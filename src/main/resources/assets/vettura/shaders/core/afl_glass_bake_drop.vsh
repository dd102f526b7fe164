#version 150

// The drop sprites of WindshieldRenderer laid flat in the glass's (u, s), drawn into the pane's
// rectangle of the glass map (Box); Color, UV0 and UV2 as in afl_windshield_drop.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform vec4 Box;

out vec2 uv;
out vec2 local;
flat out vec2 codes;
out float blend;
out float alpha;
out vec2 dir;

void main() {
    gl_Position = vec4((Position.xy - Box.xy) / (Box.zw - Box.xy) * 2.0 - 1.0, 0.0, 1.0);
    uv = Position.xy;
    local = UV0;
    codes = floor(Color.rg * 255.0 + 0.5);
    blend = Color.b;
    alpha = Color.a;
    dir = vec2(UV2) / 16383.0;
}
