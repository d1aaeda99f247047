package app.ar3;

import java.nio.ByteBuffer;

/** Pixel helpers for the preview thumbnail read back from GL. */
public final class ColorHelper {
    private ColorHelper() {
    }

    /**
     * One colour channel (0 red, 1 green, 2 blue) of the premultiplied RGBA pixel at offset, divided
     * by its alpha and rounded to 0..255. A fully transparent pixel gives 0.
     */
    public static int unpremultiplyChannel(int alpha, ByteBuffer buffer, int offset, int channel) {
        if (alpha == 0) {
            return 0;
        }
        int value = buffer.get(offset + channel) & 255;
        return Math.min(255, (value * 255 + alpha / 2) / alpha);
    }
}
