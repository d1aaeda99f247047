// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

/** The CPU camera image of a frame: YUV_420_888 with only its Y (luma) plane, rows tightly packed. */
final class ArImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane luma;

    ArImage(int width, int height, byte[] y, long timestamp) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        ByteBuffer buffer = ByteBuffer.wrap(y).asReadOnlyBuffer();
        this.luma = new Plane() {
            @Override public int getRowStride() { return width; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return new Plane[] {luma}; }
    @Override public void close() { }
}
