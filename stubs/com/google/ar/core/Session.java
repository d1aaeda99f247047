// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

import android.content.Context;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import java.util.ArrayList;
import java.util.List;

/** Holds a {@link Config}, the {@link Camera} and the planes; {@link #update} snapshots them into a {@link Frame}. */
public class Session {
    private Config config;
    private final Camera camera = new Camera();
    private final List<Plane> planes = new ArrayList<>();
    private int viewWidth;
    private int viewHeight;
    private boolean displayGeometryChanged;
    private long lastTimestamp;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        config = new Config(this);
    }

    /** Stand-in control: the camera that every frame reports. */
    public Camera getCamera() {
        return camera;
    }

    /** Stand-in control: a plane that frames hit-test against. */
    public void addPlane(Plane plane) {
        planes.add(plane);
    }

    /** A copy of the current configuration. */
    public Config getConfig() {
        return new Config(config);
    }

    public void configure(Config config) {
        this.config = new Config(config);
    }

    /** The stand-in measures the depth of its planes ({@link Frame#acquireRawDepthImage16Bits}). */
    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return true;
    }

    public void resume() throws CameraNotAvailableException {
    }

    /** Stops the camera feed; {@link #resume} starts it again. The stand-in has no feed to stop. */
    public void pause() {
    }

    /** Releases the session. The stand-in holds no native resources, so nothing is freed. */
    public void close() {
    }

    public void setCameraTextureName(int textureId) {
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        if (widthPx != viewWidth || heightPx != viewHeight) {
            viewWidth = widthPx;
            viewHeight = heightPx;
            displayGeometryChanged = true;
        }
    }

    public Frame update() throws CameraNotAvailableException {
        long timestamp = Math.max(System.nanoTime(), lastTimestamp + 1L);
        lastTimestamp = timestamp;
        Frame frame = new Frame(camera, timestamp, displayGeometryChanged, viewWidth, viewHeight, planes,
                config.getDepthMode() == Config.DepthMode.AUTOMATIC);
        displayGeometryChanged = false;
        return frame;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
