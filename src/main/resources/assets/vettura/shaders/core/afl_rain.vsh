#version 150

// One drop per quad: its four corners share a point in the unit cube and tell themselves apart
// by UV0. RainRenderer draws the buffer once per layer with that layer's box and sets the Rain*,
// Truck* and column uniforms by location.
in vec3 Position;
in vec2 UV0;

// Sampler0: the rain columns around the camera (RainColumns); Sampler2: the lightmap.
uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

uniform vec3 RainBox;
uniform vec3 RainOffset;
uniform vec3 RainWind;
uniform vec3 RainDrift;
uniform float RainTime;
uniform float RainCount;
uniform float PixelScale;
uniform float Exposure;
uniform float CamY;
uniform vec2 ColWrap;

// Trucks near the camera, with their parts as boxes in the truck's forward, right, up frame,
// each cut by a plane; rain inside a part is not drawn.
uniform int TruckCount;
uniform int TruckBoxCount[2];
uniform vec3 TruckO[2];
uniform vec3 TruckF[2];
uniform vec3 TruckR[2];
uniform vec3 TruckU[2];
uniform vec3 TruckLo[32];
uniform vec3 TruckHi[32];
uniform vec4 TruckCut[32];

out vec3 pos;
out vec2 corner;
out vec4 light;

const float FALL = 9.0;

bool sheltered(vec3 p) {
    for (int t = 0; t < TruckCount; t++) {
        vec3 q = p - TruckO[t];
        vec3 l = vec3(dot(q, TruckF[t]), dot(q, TruckR[t]), dot(q, TruckU[t]));
        for (int n = 0; n < TruckBoxCount[t]; n++) {
            int k = t * 16 + n;
            if (all(greaterThanEqual(l, TruckLo[k])) && all(lessThanEqual(l, TruckHi[k]))
                    && dot(TruckCut[k].xyz, l) <= TruckCut[k].w) return true;
        }
    }
    return false;
}

void main() {
    float pick = fract(sin(float(gl_VertexID / 4) * 12.9898) * 43758.5453);
    float fall = FALL * (0.8 + 0.4 * pick);
    // Fixed in the world: the box repeats around the camera, drifting with the wind and falling.
    vec3 p = mod(Position * RainBox + RainDrift - vec3(0.0, fall * RainTime, 0.0) - RainOffset, RainBox)
            - RainBox * 0.5;
    // The column's ground top (64ths of a block, +512), its light and whether it takes rain.
    vec4 column = texelFetch(Sampler0, ivec2(mod(ColWrap + p.xz, 128.0)), 0);
    float top = (column.r * 255.0 + column.g * 255.0 * 256.0) / 64.0 - 512.0;
    if (pick >= RainCount || column.a < 0.5 || CamY + p.y < top || sheltered(p)) {
        gl_Position = vec4(0.0, 0.0, -2.0, 1.0);
        return;
    }
    // Streaked along its velocity over the exposure, and at least a pixel wide.
    vec3 velocity = vec3(RainWind.x, -fall, RainWind.z);
    vec3 along = normalize(velocity);
    vec3 across = normalize(cross(along, p + vec3(0.001, 0.0, 0.0)));
    pos = p + along * (UV0.y - 0.5) * length(velocity) * Exposure
            + across * (UV0.x - 0.5) * max(0.01, PixelScale * length(p));
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    corner = UV0;
    float b = floor(column.b * 255.0 + 0.5);
    light = texture(Sampler2, (vec2(floor(b / 16.0), mod(b, 16.0)) + 0.5) / 16.0);
}
