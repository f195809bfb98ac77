// The game scene: solid colours, textured quads, and the water, which samples the reflection
// texture at its own screen position.
uniform mat4 u_MVPMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;
varying vec4 v_Clip;

void main() {
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = u_MVPMatrix * a_Position;
    v_Clip = gl_Position;
}
