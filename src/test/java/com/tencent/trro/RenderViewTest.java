/*
 * Checks under Robolectric how RemoteTextureView and RatioSurfaceView size themselves for
 * 1920x1080 video in a 1000x1000 slot in each fill mode, that the night-vision render's matrix
 * doesn't change across identical resizes, and that a texture-view snapshot is written as a PNG.
 */
package com.tencent.trro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Measures a 1000x1000 slot for 16:9 video; returns {width, height, translationX, translationY}. */
    private static int[] measure(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // Without this, measure can reuse its last result when the specs haven't changed, and
        // onMeasure would not run again for a new mode.
        view.forceLayout();
        view.measure(spec, spec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight(),
                (int) view.getTranslationX(), (int) view.getTranslationY()};
    }

    @Test
    public void textureAndSurfaceViewsSizeToTheVideoInEachFillMode() {
        // From onMeasure: full-height width = 1920 × 1000 / 1080 = 1777 and full-width height =
        // 1080 × 1000 / 1920 = 562, both truncated, and wider is false because 1000 < 1777. Mode 1
        // therefore gives 1000x562 with Y offset (1000 − 562) / 2 = 219. Mode 2 gives X offset
        // (1000 − 1777) / 2 = −388, since integer division truncates toward zero.
        int[][] expected = {
                {1777, 1000, 0, 0},      // 0: cover
                {1000, 562, 0, 219},     // 1: fit, centred
                {1777, 1000, -388, 0},   // 2: full height
                {1000, 562, 0, 219},     // 3: full width
        };
        // The same views go through every mode, so no offset of an earlier mode may stay.
        RemoteTextureView texture = new RemoteTextureView(context, "gw", 1, 7, null);
        texture.setAspectRatio(1920, 1080);
        RatioSurfaceView surface = new RatioSurfaceView(context, "gw", 1, 7, null);
        surface.setAspectRatio(1920, 1080);
        // Returning to mode 0 after mode 3 checks that the 219 Y offset is reset to 0.
        for (int mode : new int[]{0, 1, 2, 3, 0}) {
            texture.setFillMode(mode);
            surface.setFillMode(mode);
            assertArrayEquals("texture view, mode " + mode, expected[mode], measure(texture));
            assertArrayEquals("surface view, mode " + mode, expected[mode], measure(surface));
        }
        // A view with no aspect ratio takes the whole slot exactly, with no offsets.
        RemoteTextureView noRatio = new RemoteTextureView(context, "gw", 1, 7, null);
        assertArrayEquals(new int[]{1000, 1000, 0, 0}, measure(noRatio));
    }

    @Test
    public void nightVisionViewportIsTheSameAfterEachResize() {
        VideoGLRender render = new VideoGLRender(context);
        render.setRotation(90);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 400, 1000);
        // A copy is kept, so the check still holds even if the render hands out its own array.
        float[] first = render.getMvpMatrix().clone();
        render.onSurfaceChanged(null, 400, 1000);
        // A second identical resize must give exactly the same matrix, so the rotation is not
        // applied twice.
        assertArrayEquals(first, render.getMvpMatrix(), 0f);
    }

    @Test
    public void textureViewSnapshotIsAPng() throws Exception {
        RemoteTextureView view = new RemoteTextureView(context, "gw", 1, 7, null);
        // Gives the view a texture and a 64x48 size, so getBitmap has something to read.
        view.setSurfaceTexture(new SurfaceTexture(1));
        view.layout(0, 0, 64, 48);
        File dir = Files.createTempDirectory("snap").toFile();

        String path = view.createSnapShot(dir.getPath());

        assertTrue(path, path.startsWith(dir.getPath()) && path.endsWith(".png"));
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(8, in.read(head));
        }
        // The standard eight-byte PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
        // An empty path yields "", the failure value.
        assertEquals("", view.createSnapShot(""));
    }
}
