/*
 * Turns a pair of GLSL asset files into a linked GLES 2.0 program. shaderProgram reads each asset
 * whole, compiles both through compileShader, binds attribute names to fixed indices, then links.
 * Compile and link failures are only logged, so callers always get an id back and must look at the
 * log when drawing fails.
 */
package ua.zentalio.seabattlebt;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Builds shader programs from GLSL sources kept under assets. Needs a current GL context.
 */
public class ShaderHelper {

    private static final String TAG = "ShaderHelper";

    /**
     * Reads both sources from assets, compiles them, binds each attribute to its index in the
     * array, links, and returns the program id.
     */
    public static int shaderProgram(Context context, String vertexAsset, String fragmentAsset, String[] attributes) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readAsset(context, vertexAsset));
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readAsset(context, fragmentAsset));
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Bindings take effect at link time, so they must come before glLinkProgram; attributes[0]
        // gets location 0, attributes[1] location 1, and so on.
        for (int i = 0; i < attributes.length; i++) {
            GLES20.glBindAttribLocation(program, i, attributes[i]);
        }
        GLES20.glLinkProgram(program);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Linking " + vertexAsset + ": " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Compiling: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so the single token is the
            // whole file; an empty asset makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        } catch (IOException e) {
            // A missing asset is rethrown unchecked with its name, instead of being logged like
            // compile errors.
            throw new IllegalStateException("Missing shader " + name, e);
        }
    }
}
