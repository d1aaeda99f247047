#version 300 es
// Plane grid fragment shader (PlaneRenderer2). The texture's red channel marks grid dots
// and its green channel grid lines; u_GridControl = (dot threshold, line threshold,
// line fade shrink, unused). u_Outline != 0 draws the outline ring in a flat colour.

precision highp float;

uniform sampler2D u_Texture;
uniform vec4 u_GridControl;
uniform float u_Opacity;
uniform int u_Outline;

in vec3 v_TexCoordAlpha;

layout(location = 0) out vec4 o_FragColor;

void main() {
    float edge = v_TexCoordAlpha.z;
    if (u_Outline != 0) {
        o_FragColor = vec4(1.0, 1.0, 1.0, 1.0) * (edge * u_Opacity);
        return;
    }
    vec4 control = texture(u_Texture, v_TexCoordAlpha.xy);
    float lineFade = max(0.0, u_GridControl.z * edge - (u_GridControl.z - 1.0));
    float alpha = (control.r * edge > u_GridControl.x) ? 1.0
                : (control.g > u_GridControl.y) ? lineFade
                : 0.1 * lineFade;
    // Premultiplied white.
    o_FragColor = vec4(alpha * edge * u_Opacity);
}
