// Screen-space quad over -1..1, placed by u_transformationMatrix; u_texOffset_x shifts the
// texture horizontally (the texture repeats).
attribute vec2 a_Position_gui;
uniform mat4 u_transformationMatrix;
uniform float u_texOffset_x;
varying vec2 v_TexCoord;

void main() {
    v_TexCoord = vec2((a_Position_gui.x + 1.0) * 0.5 + u_texOffset_x, (1.0 - a_Position_gui.y) * 0.5);
    gl_Position = u_transformationMatrix * vec4(a_Position_gui, 0.0, 1.0);
}
