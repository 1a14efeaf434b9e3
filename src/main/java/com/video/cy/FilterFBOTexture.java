/*
 * Copies each video frame from an external OES texture into Unity's 2D texture. The constructor
 * builds the shader program, looks up its attribute and uniform locations, and creates a
 * framebuffer whose colour attachment 0 is Unity's texture. Each draw binds that framebuffer,
 * samples the OES texture over a four-vertex quad from GLDrawer's shared buffers, and unbinds it
 * again. release deletes the framebuffer and the program but not either texture. Construction,
 * draws and release must all run on the thread whose context created these objects.
 */
package com.video.cy;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.tencent.trro.GLDrawer;
import com.tencent.trro.GlUtils;

/**
 * Draws the external OES video texture into Unity's 2D texture through a framebuffer that has
 * Unity's texture as its colour attachment. Use it on the thread whose GL context is current.
 */
public class FilterFBOTexture {
    /**
     * Positions pass through untransformed, so GLDrawer's vertices are already in clip space.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";
    /**
     * The extension line and samplerExternalOES are both required to sample an external OES
     * texture; a plain sampler2D cannot read one.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final int width;
    private final int height;
    private final int oesTextureId;
    /**
     * An array, because glGenFramebuffers and glDeleteFramebuffers take their ids through one.
     */
    private final int[] frameBuffer = new int[1];
    private int program;
    private final int positionLoc;
    private final int texCoordLoc;
    private final int textureLoc;

    public FilterFBOTexture(int width, int height, int unityTextureId, int oesTextureId) {
        this.width = width;
        this.height = height;
        this.oesTextureId = oesTextureId;
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        textureLoc = GLES20.glGetUniformLocation(program, "sTexture");

        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        // Mip level 0 of Unity's texture is the render target; draw's viewport uses the
        // constructor's width and height, so these should match that texture's size.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, unityTextureId, 0);
        // Unbound again so that later GL calls made before draw don't render into Unity's texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void draw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call above.
        GLES20.glUniform1i(textureLoc, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Two floats per vertex, so the stride is 2 × 4 = 8 bytes; the texture coordinates use the
        // same layout.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, GLDrawer.vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GLDrawer.texCoordBuffer);
        // Four vertices as a triangle strip make the two triangles of the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        // Restores the default framebuffer, so Unity's own rendering isn't sent into the FBO.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        // Only objects this class made are deleted; the caller still owns both textures.
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
