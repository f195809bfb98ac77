// Sand near the water, grass above it, rock on the peaks, lit by one point light.
precision mediump float;
uniform vec3 u_LightPos;
uniform sampler2D u_Texture_terrain;
uniform sampler2D u_Texture_sand;
uniform sampler2D u_Texture_rock;
varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoordinate;
varying float v_Height;

void main() {
    vec3 lightVector = normalize(u_LightPos - v_Position);
    float diffuse = max(dot(normalize(v_Normal), lightVector), 0.3);
    vec4 grass = texture2D(u_Texture_terrain, v_TexCoordinate);
    vec4 sand = texture2D(u_Texture_sand, v_TexCoordinate);
    vec4 rock = texture2D(u_Texture_rock, v_TexCoordinate);
    vec4 color = mix(sand, grass, smoothstep(0.2, 1.0, v_Height));
    color = mix(color, rock, smoothstep(4.0, 7.0, v_Height));
    gl_FragColor = vec4(color.rgb * diffuse, 1.0);
}
