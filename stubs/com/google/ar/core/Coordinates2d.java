// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

/** The 2D coordinate systems that {@link Frame#transformCoordinates2d} converts between. */
public enum Coordinates2d {
    /** View pixels: origin top left, y down, size set by {@link Session#setDisplayGeometry}. */
    VIEW,
    /** CPU camera image pixels ({@link CameraIntrinsics#getImageDimensions}): origin top left, y down. */
    IMAGE_PIXELS,
    /** Texture coordinates: 0..1, origin top left, y down. */
    TEXTURE_NORMALIZED,
    /** OpenGL normalized device coordinates: -1..1, y up. */
    OPENGL_NORMALIZED_DEVICE_COORDINATES
}
