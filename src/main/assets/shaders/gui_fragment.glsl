precision mediump float;
uniform sampler2D u_Texture_gui;
varying vec2 v_TexCoord;

void main() {
    gl_FragColor = texture2D(u_Texture_gui, v_TexCoord);
}
