package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J99: the GLES 2 test cube, started by an intent; its renderer is driven as the GL thread drives it. */
@RunWith(RobolectricTestRunner.class)
public class SimpleCubeTestTest {

    @Test
    public void j99_cubeActivityStartsAndRendersAFrame() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleCubeTest.class);
        // The manifest declares the screen, so the intent resolves as it would for the system.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        SimpleCubeTest activity = Robolectric.buildActivity(SimpleCubeTest.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.glSurfaceView, content.getChildAt(0));
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, activity.glSurfaceView.getRenderMode());

        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 400, 800);
        activity.onDrawFrame(null);
        // Projection × view of a camera at z = 5: the model origin lands at clip w = 5.
        assertEquals(5f, activity.mvpMatrix[15], 1e-4f);
        assertNotEquals(0f, activity.mvpMatrix[0], 0f);
        assertEquals(0, activity.vertexBuffer.position());
        assertEquals(36, activity.indexBuffer.capacity());
    }
}
