/*
 * Builds a 128 by 128 grid terrain mesh once, with heights from a randomly seeded
 * HeightsGenerator. It uploads interleaved position, normal and texture-coordinate data to a
 * vertex buffer and a single triangle-strip index list to an index buffer. The constructor first
 * compiles the shader program and looks up its locations, then builds the mesh. render sets
 * uniforms and draws but never calls glUseProgram, so the caller must make the program from
 * getTerrainProgram current first. If buffer creation fails, render still sets the uniforms but
 * draws nothing.
 */
package terrain;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import ua.zentalio.seabattlebt.ShaderHelper;

public class TerrainRenderer {

    private static final String MV_MATRIX_UNIFORM = "u_MVMatrix";
    private static final String MVP_MATRIX_UNIFORM = "u_MVPMatrix";
    private static final String LIGHT_POSITION_UNIFORM = "u_LightPos";

    /**
     * 128 vertices per side gives 16384 vertices; the highest index, 16383, fits in the unsigned
     * short indices used for drawing.
     */
    private static final int SIZE_PER_SIDE = 128;
    /**
     * Vertex x and y run from -15 to -15 + 30 = 15.
     */
    private static final float MIN_POSITION = -15;
    private static final float POSITION_RANGE = 30;

    /** How many bytes per float. */
    private static final int BYTES_PER_FLOAT = 4;
    /** How many bytes per short. */
    private static final int BYTES_PER_SHORT = 2;
    /**
     * 32 bytes = (3 + 3 + 2) floats * 4 bytes, which must match the interleaved layout written in
     * createHeightMap.
     */
    private static final int STRIDE = 32;

    /** Size of the position data in elements. */
    private static final int POSITION_DATA_SIZE_IN_ELEMENTS = 3;
    /** Size of the normal data in elements. */
    private static final int NORMAL_DATA_SIZE_IN_ELEMENTS = 3;
    /** Size of the texture coordinate data in elements. */
    private static final int TEXTURE_DATA_SIZE_IN_ELEMENTS = 2;

    /**
     * Single-element arrays because glGenBuffers writes ids into an array; they stay 0 if the
     * build throws before generation, and render then skips drawing.
     */
    private final int[] vbo = new int[1];
    private final int[] ibo = new int[1];
    private int indexCount;

    private HeightsGenerator heightGenerator;
    private Context context;
    private int terrainProgram;
    private int positionAttribute_terrain;
    private int normalAttribute_terrain;
    private int textureAttribute_terrain;
    private int mvMatrixUniform_terrain;
    private int mvpMatrixUniform_terrain;
    private int lightPosUniform_terrain;

    public TerrainRenderer(Context context) {
        this.context = context;
        prepareTerrainShader();

        // The seed falls in 0 to 10,000,000, so each new renderer gets a different landscape.
        int seed = (int)Math.round(Math.random() * 10000000);
        heightGenerator = new HeightsGenerator(1, 1, 96, seed);

        createHeightMap();
    }

    private void prepareTerrainShader(){
        terrainProgram = ShaderHelper.shaderProgram(context, "shaders/terrain_vertex.glsl", "shaders/terrain_fragment.glsl", new String[]{"a_Position","a_Normal","a_TexCoordinate"});
        // Set program handles for lighting.
        GLES20.glUseProgram(terrainProgram);
        // Program must be current (set just above) for the glUniform1i calls below to apply to it.
        mvpMatrixUniform_terrain = GLES20.glGetUniformLocation(terrainProgram, MVP_MATRIX_UNIFORM);
        mvMatrixUniform_terrain = GLES20.glGetUniformLocation(terrainProgram, MV_MATRIX_UNIFORM);
        lightPosUniform_terrain = GLES20.glGetUniformLocation(terrainProgram, LIGHT_POSITION_UNIFORM);
        //Bind terrain textures to units 7, 4 and 5
        int uTextureUnitLocation = GLES20.glGetUniformLocation(terrainProgram, "u_Texture_terrain");
        // Samplers read texture units 7, 4 and 5, so the caller must bind the terrain, sand and
        // rock textures to those units before render.
        GLES20.glUniform1i(uTextureUnitLocation, 7);
        uTextureUnitLocation = GLES20.glGetUniformLocation(terrainProgram, "u_Texture_sand");
        GLES20.glUniform1i(uTextureUnitLocation, 4);
        uTextureUnitLocation = GLES20.glGetUniformLocation(terrainProgram, "u_Texture_rock");
        GLES20.glUniform1i(uTextureUnitLocation, 5);

        positionAttribute_terrain = GLES20.glGetAttribLocation(terrainProgram, "a_Position");
        normalAttribute_terrain = GLES20.glGetAttribLocation(terrainProgram, "a_Normal");
        textureAttribute_terrain = GLES20.glGetAttribLocation(terrainProgram, "a_TexCoordinate");
    }

    private void createHeightMap() {
        try {
            // 128 * 128 vertices * 8 floats each = 131072 floats.
            final float[] heightmapVertices = new float[SIZE_PER_SIDE*SIZE_PER_SIDE*(POSITION_DATA_SIZE_IN_ELEMENTS + NORMAL_DATA_SIZE_IN_ELEMENTS + TEXTURE_DATA_SIZE_IN_ELEMENTS)];
            int heightmapVertexOffset = 0;
            for (int row = 0; row  < SIZE_PER_SIDE; row++) {
                for (int col = 0; col < SIZE_PER_SIDE; col++) {
                    final float xRatio = col / (float) (SIZE_PER_SIDE - 1);
                    // Row 0 gets yRatio 1 (y = 15) and row 127 gets 0 (y = -15); col 127 gives
                    // xRatio 1 and x = 15.
                    final float yRatio = 1f - row / (float) (SIZE_PER_SIDE - 1);
                    // Position
                    final float xPosition = MIN_POSITION + (xRatio * POSITION_RANGE);
                    final float yPosition = MIN_POSITION + (yRatio * POSITION_RANGE);
                    heightmapVertices[heightmapVertexOffset++] = xPosition;
                    heightmapVertices[heightmapVertexOffset++] = yPosition;
                    // Position x and y are written before this line and the height is written as
                    // the third component, so height is the z coordinate.
                    float height = heightGenerator.generateHeight(xPosition, yPosition) / 2.5f;

                    // flatten the height towards the borders
                    if (col < 15) {
                        // Height ramps up linearly over the first 15 columns; col 0 gives 0 and
                        // col 5 gives a third of the height. Near a corner, two factors multiply.
                        height = height * (float) col / 15;
                    }
                    if (col > (SIZE_PER_SIDE - 15)) {
                        // Scales the last columns toward the edge; col 127 gives 0 and col 120
                        // gives 7/15.
                        height = height * (float) (SIZE_PER_SIDE - 1 - col) / 15;
                    }
                    if (row < 15) {
                        height = height * (float) row / 15;
                    }
                    if (row > (SIZE_PER_SIDE - 15)) {
                        height = height * (float) (SIZE_PER_SIDE - 1 - row) / 15;
                    }

                    heightmapVertices[heightmapVertexOffset++] = height;

                    // Normal
                    float[] v1 = {1, 0, xPosition * 2f / 2.5f};
                    float[] v2 = {0, 1, yPosition * 2f / 2.5f};
                    float[] normal = new float[3];
                    // compute cross product
                    normal[0] = v1[1] * v2[2] - v1[2] * v2[1];
                    normal[1] = v1[2] * v2[0] - v1[0] * v2[2];
                    normal[2] = v1[0] * v2[1] - v1[1] * v2[0];
                    float normalL = Matrix.length(normal[0], normal[1], normal[2]);

                    heightmapVertices[heightmapVertexOffset++] = normal[0] / normalL;
                    heightmapVertices[heightmapVertexOffset++] = normal[1] / normalL;
                    heightmapVertices[heightmapVertexOffset++] = normal[2] / normalL;

                    // Texture coordinates
                    heightmapVertices[heightmapVertexOffset++] = xRatio;
                    heightmapVertices[heightmapVertexOffset++] = yRatio;
                }
            }

            // Build the index data for the triangle strip
            final short[] heightmapIndexData = new short[SIZE_PER_SIDE*SIZE_PER_SIDE*2 - 4];
            int offset = 0;
            // Order of vertices 0, W, 1, W+1, 2, W+2, ...
            for (int y = 0; y < SIZE_PER_SIDE-1; y++) {
                // The repeated indices form zero-area triangles that join the rows into one strip;
                // for example, row 0 ends with 255, 255, and row 1 starts with 128, 128, 256.
                if (y > 0) {
                    //repeat the first vertex twice
                    heightmapIndexData[offset++] = (short) (y * SIZE_PER_SIDE);
                }
                for (int x = 0; x < SIZE_PER_SIDE; x++) {
                    // Index y * 128 + x, paired with the vertex directly below in the next row;
                    // the maximum is 127 * 128 + 127 = 16383.
                    heightmapIndexData[offset++] = (short) ((y * SIZE_PER_SIDE) + x);
                    heightmapIndexData[offset++] = (short) (((y + 1) * SIZE_PER_SIDE) + x);
                }
                if(y < SIZE_PER_SIDE -2) {
                    //repeat the last vertex twice
                    heightmapIndexData[offset++] = (short) (((y + 1) * SIZE_PER_SIDE) + (SIZE_PER_SIDE - 1));
                }
            }
            indexCount = heightmapIndexData.length;

            // Direct buffers in native byte order are what glBufferData reads from.
            final FloatBuffer heightmapVertexData = ByteBuffer.allocateDirect(heightmapVertices.length * BYTES_PER_FLOAT)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            heightmapVertexData.put(heightmapVertices).position(0);

            final ShortBuffer heightmapIndexDataBuffer = ByteBuffer.allocateDirect(heightmapIndexData.length * BYTES_PER_SHORT)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            heightmapIndexDataBuffer.put(heightmapIndexData).position(0);

            GLES20.glGenBuffers(1, vbo, 0);
            GLES20.glGenBuffers(1, ibo, 0);
            // A non-positive id means no usable buffer; render checks the same condition before
            // drawing.
            if (vbo[0] <= 0 || ibo[0] <= 0) {
                return;
            }
            // Bind to the buffer. Future commands will affect this buffer specifically.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
            // Transfer data from client memory to the buffer.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, heightmapVertexData.capacity() * BYTES_PER_FLOAT,
                    heightmapVertexData, GLES20.GL_STATIC_DRAW);

            // Bind to the index buffer. Future commands will affect this buffer specifically.
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
            // Transfer data from client memory to the buffer.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, heightmapIndexDataBuffer.capacity() * BYTES_PER_SHORT,
                    heightmapIndexDataBuffer, GLES20.GL_STATIC_DRAW);

            // Unbinding matters because GuiRenderer passes client-side arrays to
            // glVertexAttribPointer, which only works while no ARRAY_BUFFER is bound.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }catch (Throwable e){}
    }

    /**
     * matrixView goes to u_MVMatrix and matrixPersp to u_MVPMatrix, so matrixPersp must already
     * hold the combined model-view-projection matrix; lightPosInEyeSpace needs at least 3
     * elements.
     */
    public void render(float[] matrixView, float[] matrixPersp, float[] lightPosInEyeSpace) {
        GLES20.glUniformMatrix4fv(mvMatrixUniform_terrain, 1, false, matrixView, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixUniform_terrain, 1, false, matrixPersp, 0);

        GLES20.glUniform3f(lightPosUniform_terrain, lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);
        if (vbo[0] > 0 && ibo[0] > 0) {

            // Binding buffer with vertices
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
            // Set vertices
            GLES20.glVertexAttribPointer(positionAttribute_terrain, POSITION_DATA_SIZE_IN_ELEMENTS, GLES20.GL_FLOAT, false, STRIDE, 0);
            GLES20.glEnableVertexAttribArray(positionAttribute_terrain);
            // Pass in the normal information
            GLES20.glVertexAttribPointer(normalAttribute_terrain, NORMAL_DATA_SIZE_IN_ELEMENTS, GLES20.GL_FLOAT, false, STRIDE, POSITION_DATA_SIZE_IN_ELEMENTS * BYTES_PER_FLOAT);
            GLES20.glEnableVertexAttribArray(normalAttribute_terrain);
            // Pass in the texture coordinate information
            GLES20.glVertexAttribPointer(textureAttribute_terrain, TEXTURE_DATA_SIZE_IN_ELEMENTS, GLES20.GL_FLOAT, false, STRIDE, (POSITION_DATA_SIZE_IN_ELEMENTS + NORMAL_DATA_SIZE_IN_ELEMENTS) * BYTES_PER_FLOAT);
            GLES20.glEnableVertexAttribArray(textureAttribute_terrain);

            // Binding index buffer
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
            // Draws all 32764 indices as one strip from the bound index buffer, starting at byte
            // offset 0.
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

            // Unbinds again so later draws that use client-side arrays are not read from these
            // buffers.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Callers use this to call glUseProgram before render, which does not do it itself.
     */
    public int getTerrainProgram() {
        return terrainProgram;
    }
}
