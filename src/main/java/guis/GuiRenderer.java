package guis;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import ua.zentalio.seabattlebt.ShaderHelper;

/**
 * Draws textured screen-space quads for the overlay with its own shader program. The constructor
 * needs a current GL context.
 */
public class GuiRenderer {

    // position data, OpenGL coordinate system:
    // bottom left (-1, -1), top left (-1, 1), bottom right (1, -1), top right (1, 1)
    private static final float[] positions = {
            -1.0f,  1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f
    };

    private int guiProgram;
    private int maPositionGui;
    private int muTexOffsetX;
    private int muTransformationMatrix;
    private boolean visible;
    private float ratio;

    public GuiRenderer(Context context){
        visible = true;
        guiProgram = ShaderHelper.shaderProgram(context, "shaders/gui_vertex.glsl", "shaders/gui_fragment.glsl", new String[]{"a_Position_gui"});
        // glUniform1i affects the program in use, so the program must be in use before the sampler
        // is set.
        GLES20.glUseProgram(guiProgram);
        this.maPositionGui =  GLES20.glGetAttribLocation(guiProgram, "a_Position_gui");
        //Bind texture_gui to unit 0
        int uTextureUnitLocation = GLES20.glGetUniformLocation(guiProgram, "u_Texture_gui");
        GLES20.glUniform1i(uTextureUnitLocation, 0);
        this.muTexOffsetX = GLES20.glGetUniformLocation(guiProgram, "u_texOffset_x");
        this.muTransformationMatrix = GLES20.glGetUniformLocation(guiProgram, "u_transformationMatrix");
    }

    public void render(float x, float y, float xSize, float ySize, int textureId, float texOffsetX){
        if (!visible)return;
        // Depth testing is off so the overlay always draws over the scene. It is switched on again
        // afterwards, whatever its earlier state.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(this.guiProgram);

        // A new direct buffer is allocated on every call. Native byte order is needed for GL to
        // read the floats.
        ByteBuffer bb = ByteBuffer.allocateDirect(positions.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(positions).position(0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // create transformation matrix for texture_gui, height scaled by the screen ratio
        // ratio stays 0 until setRatio is called, and a ratio of 0 gives the quad zero height.
        float yS = ySize*ratio;

        // The quad spans -1..1, so its bottom edge stays at y - ySize for any ratio. With ySize
        // 0.1 and ratio 1.5 the centre moves up by 0.05, so the quad grows only upward.
        float[] transformationMatrix = createTransformationMatrix(x , y + (yS - ySize), xSize, yS);
        GLES20.glUniformMatrix4fv(this.muTransformationMatrix, 1, false, transformationMatrix, 0);
        // set horizontal texture offset (texture part to draw)
        GLES20.glUniform1f(this.muTexOffsetX, texOffsetX);

        // Pass in the position information
        GLES20.glEnableVertexAttribArray(this.maPositionGui);
        GLES20.glVertexAttribPointer(this.maPositionGui, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, vertexBuffer);
        // Draw the primitive from the array data
        GLES20.glDrawArrays (GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.capacity()/2);

        GLES20.glDisableVertexAttribArray(this.maPositionGui);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    private static float[] createTransformationMatrix(float x, float y, float xScale, float yScale) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, x, y, 0.0f);
        Matrix.scaleM(matrix, 0, xScale, yScale, 1.0f);
        return matrix;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
