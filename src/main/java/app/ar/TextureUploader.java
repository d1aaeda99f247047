package app.ar;

import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Copies the first plane of an ARCore image (DEPTH16 depth as 2 channels, Y8 confidence as 1
 * channel) into a GL texture of the same size. Rows with padding are packed into a reused buffer
 * first; tightly packed planes are uploaded straight from the image. The texture is left bound to
 * the active unit.
 */
public final class TextureUploader {
    public final int kind;
    public ByteBuffer scratch;

    public TextureUploader(int kind) {
        this.kind = kind;
    }

    /**
     * realloc must be true on the first upload and whenever the image size changes: the storage
     * is then (re)created with nearest filtering, otherwise it is updated in place.
     */
    public void upload(int texId, Image image, int channels, boolean realloc) {
        int internalFormat;
        int format;
        if (channels == 1) {
            internalFormat = GLES30.GL_R8;
            format = GLES30.GL_RED;
        } else if (channels == 2) {
            internalFormat = GLES30.GL_RG8;
            format = GLES30.GL_RG;
        } else {
            throw new IllegalArgumentException("channels must be 1 or 2: " + channels);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer source = plane.getBuffer().duplicate();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int rowBytes = width * channels;
        ByteBuffer pixels;
        if (rowStride == rowBytes && pixelStride == channels) {
            pixels = source;
        } else {
            int size = rowBytes * height;
            ByteBuffer packed = this.scratch;
            if (packed == null || packed.capacity() < size) {
                packed = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
                this.scratch = packed;
            }
            packed.clear();
            int base = source.position();
            for (int y = 0; y < height; y++) {
                int row = base + y * rowStride;
                for (int x = 0; x < width; x++) {
                    int pixel = row + x * pixelStride;
                    for (int c = 0; c < channels; c++) {
                        packed.put(source.get(pixel + c));
                    }
                }
            }
            packed.flip();
            pixels = packed;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        if (realloc) {
            // Packed depth bytes must not be interpolated, and there are no mipmaps.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, format, GLES20.GL_UNSIGNED_BYTE, pixels);
        }
    }
}
