/*
 * Draws an external OES texture on a quad spanning clip space from -1 to 1, through a shader that
 * also applies a fixed tone curve and colour weighting. The constructor compiles the program and
 * looks up its locations, so it and every other method need a current GL context on the calling
 * thread. createTexture makes the texture that the caller fills, and drawFrame samples it using a
 * texture matrix and either a supplied MVP matrix or the stored one. The vertex and
 * texture-coordinate buffers are static and shared by all instances.
 */
package com.tencent.trro;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import java.nio.FloatBuffer;

public class GLDrawer {
    // 顶点坐标数组（NDC格式）
    public static final float[] QUAD_VERTICES = {
            -1.0f, -1.0f,  // 左下角
            1.0f, -1.0f,  // 右下角
            -1.0f, 1.0f,  // 左上角
            1.0f,  1.0f   // 右上角
    };

    // 纹理坐标数组（标准0~1范围）
    public static final float[] TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    public static final FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(QUAD_VERTICES);
    public static final FloatBuffer texCoordBuffer = GlUtils.createFloatBuffer(TEX_COORDS);

    public int program;
    public int positionLoc;

    public int texCoordLoc;

    public int mvpLoc;

    public int texMatrixLoc;
    // Drawing info
    public int vertexStride = 8;
    /**
     * 8 floats divided by (8 bytes / 4 bytes per float) gives 4 vertices, one per corner of the
     * strip.
     */
    public int vertexCount = QUAD_VERTICES.length / (vertexStride / 4);

    public int coordsPerVertex = 2;
    public int texStride = 8;

    public int textureTarget;

    public float[] mvpMatrix;

    public GLDrawer() {
        String vertexShader =
                "uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uTexMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = uMVPMatrix * aPosition;\n" +
                        "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                        "}\n";

        // pf is 1/1.5, about 0.667, so each channel is raised to that power, which lifts dark
        // values (0.25 becomes about 0.41). Green is then scaled by 1.5 and blue by 0.5, the clamp
        // keeps boosted green at or below 1.0, and alpha passes through.
        String fragmentShader =
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "    vec4 rgb = texture2D(sTexture, vTextureCoord);\n" +
                        "    float pf = 1.0 / (0.5 + 1.0); // 简化版亮度调整因子\n" +
                        "    vec3 color;\n" +
                        "    color.r = pow(rgb.r + 0.01, pf);\n" +
                        "    color.g = pow(rgb.g + 0.01, pf) * 1.5; // 增强绿色通道\n" +
                        "    color.b = pow(rgb.b + 0.01, pf) * 0.5; // 减弱蓝色通道\n" +
                        "    gl_FragColor = vec4(clamp(color, 0.0, 1.0), rgb.a);\n" +
                        "}\n";

        // Must match the samplerExternalOES declared in the fragment shader.
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        program = GlUtils.createProgram(vertexShader, fragmentShader);

        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtils.checkLocation(positionLoc, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtils.checkLocation(texCoordLoc, "aTextureCoord");
        mvpLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtils.checkLocation(mvpLoc, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        GlUtils.checkLocation(texMatrixLoc, "uTexMatrix");
    }

    public int createTexture() {
        TrroLog.logInfo("GLDrawer", "createTexture");
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(textureTarget, tex[0]);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return tex[0];
    }

    public void drawFrame(int texture, @NonNull float[] texMatrix) {
        // Uses the matrix stored by setMvpMatrix, which must be called first; until then the field
        // is null.
        drawFrame(texture, mvpMatrix, texMatrix);
    }

    public void drawFrame(int texture, @NonNull float[] mvpMatrix, @NonNull float[] texMatrix) {
        GLES20.glUseProgram(program);

        // 绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 is used because the sTexture sampler uniform is never set, and uniforms default
        // to 0.
        GLES20.glBindTexture(textureTarget, texture);
        // 传递纹理矩阵
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        // 传递MVP矩阵

        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);

        // 绑定顶点
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT,
                false, vertexStride, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, coordsPerVertex, GLES20.GL_FLOAT,
                false, texStride, texCoordBuffer);

        // A triangle strip over lower-left, lower-right, upper-left and upper-right gives the two
        // triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GLES20.glBindTexture(textureTarget, 0);
    }

    public void setMvpMatrix(@NonNull float[] mvpMatrix) {
        this.mvpMatrix = mvpMatrix;
    }

    public void deleteProgram() {
        TrroLog.logDebug("GLDrawer", "deleting program " + program);
        GLES20.glDeleteProgram(program);
        // -1 marks the program as deleted; the object must not be used for drawing afterwards.
        program = -1;
    }
}
