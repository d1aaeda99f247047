// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

/**
 * An image a frame hands out: one plane, rows tightly packed. The CPU camera image is
 * YUV_420_888 with only its Y (luma) plane; the depth images are DEPTH16 and Y8.
 */
final class ArImage extends Image {
    private final int format;
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane plane;

    ArImage(int width, int height, byte[] y, long timestamp) {
        this(ImageFormat.YUV_420_888, width, height, 1, y, timestamp);
    }

    ArImage(int format, int width, int height, int pixelStride, byte[] data, long timestamp) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        ByteBuffer buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
        this.plane = new Plane() {
            @Override public int getRowStride() { return width * pixelStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Override public int getFormat() { return format; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
    @Override public void close() { }
}
