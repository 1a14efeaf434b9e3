/*
 * Helpers for OpenGL ES 2.0 that compile a vertex and a fragment shader and link them into a
 * program, wrap a float array in a direct buffer for vertex data, and turn GL errors or missing
 * locations into exceptions. createProgram calls compileShader for each stage. Both report a
 * compile or link failure by logging and returning 0, while checkGlError and checkLocation throw a
 * RuntimeException instead. Every GLES20 call here needs a GL context that is current on the
 * calling thread.
 */
package com.tencent.trro;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtils {
    /**
     * Returns a linked program handle, or 0 when either shader fails to compile or the link fails.
     */
    public static int createProgram(String vertex, String fragment) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
        // A failed vertex shader returns before the fragment stage is compiled at all.
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        if (pixelShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            TrroLog.logError("EGL", "Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(program, pixelShader);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On a failed link the info log is written to the error log, the program is deleted and 0
        // is returned.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            TrroLog.logError("EGL", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // Both shaders are flagged for deletion whether or not the link worked; GL frees an
        // attached shader only once its program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return program;
    }

    public static FloatBuffer createFloatBuffer(float[] array) {
        // Four bytes per float, so 8 floats take 32 bytes; the buffer is direct and in native
        // order so GL can read it from native memory.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        ((Buffer) floatBuffer).position(0);
        return floatBuffer;
    }

    public static void checkLocation(int loc, String label) {
        // GL location lookups return -1 for a name that is not active in the program, so any
        // negative value throws.
        if (loc < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }


    public static void checkGlError(String op) {
        // glGetError returns one queued flag per call, so only that one error is reported, as
        // "op:code".
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ":" + error);
        }
    }

    /**
     * Returns the shader handle, or 0 after logging the info log if compilation fails; a failing
     * glCreateShader throws through checkGlError instead.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            TrroLog.logError("EGL", " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }
}
