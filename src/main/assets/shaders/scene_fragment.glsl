// u_Mode: 0 solid colour, 1 texture, 2 reflection texture blended with the colour.
precision mediump float;
uniform vec4 u_Color;
uniform sampler2D u_Texture;
uniform float u_Mode;
varying vec2 v_TexCoordinate;
varying vec4 v_Clip;

void main() {
    if (u_Mode < 0.5) {
        gl_FragColor = u_Color;
    } else if (u_Mode < 1.5) {
        gl_FragColor = texture2D(u_Texture, v_TexCoordinate);
    } else {
        vec2 screen = v_Clip.xy / v_Clip.w * 0.5 + 0.5;
        gl_FragColor = mix(u_Color, texture2D(u_Texture, screen), 0.35);
    }
}
