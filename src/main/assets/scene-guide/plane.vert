#version 300 es
// Plane grid vertex shader (PlaneRenderer2). Attribute 0 holds (x, z, alpha) in the
// plane's local frame: alpha is 0 on the outer edge and 1 on the inner ring.

uniform mat4 u_Model;
uniform mat4 u_ModelViewProjection;
uniform mat4 u_PlaneUvMatrix;
uniform vec3 u_Normal;

layout(location = 0) in vec3 a_XZPositionAlpha;

out vec3 v_TexCoordAlpha;

void main() {
    vec4 localPosition = vec4(a_XZPositionAlpha.x, 0.0, a_XZPositionAlpha.y, 1.0);
    vec3 worldPosition = (u_Model * localPosition).xyz;

    // Two axes in the plane, orthogonal to its normal, give world-anchored texture
    // coordinates so the grid does not slide when the plane grows.
    vec3 axisU = normalize(cross(u_Normal, vec3(1.0, 1.0, 0.0)));
    vec3 axisV = normalize(cross(u_Normal, axisU));
    vec2 uv = vec2(dot(worldPosition, axisU), dot(worldPosition, axisV));

    v_TexCoordAlpha = vec3((u_PlaneUvMatrix * vec4(uv, 0.0, 1.0)).xy, a_XZPositionAlpha.z);
    gl_Position = u_ModelViewProjection * localPosition;
}
