package app.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;

/**
 * The marker QR payload and its image. The payload is "CAD1|id|x|y|z": the marker id (without
 * '|') and its CAD coordinates in metres. QrParsing.parseMarker reads it back.
 */
public final class QrCodes {
    /** Side of the rendered QR bitmap in pixels. */
    private static final int SIZE = 1024;

    private QrCodes() {
    }

    public static String buildQrData(String id, float x, float y, float z) {
        // '|' separates the fields, so it cannot appear inside the id.
        String safeId = id.replace('|', '_');
        return "CAD1|" + safeId + "|" + number(x) + "|" + number(y) + "|" + number(z);
    }

    /** Shortest exact decimal without an exponent: 1.5 → "1.5", 2 → "2". */
    private static String number(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("coordinate is not finite: " + value);
        }
        if (value == 0f) {
            return "0";
        }
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * Renders data as a black-on-white QR code with a one-module quiet zone. With a logo the
     * highest error correction is used and the logo is drawn on a white pad in the centre, covering
     * at most a fifth of the side. Returns null when the data cannot be encoded.
     */
    public static Bitmap renderQrCode(String data, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            drawLogo(bitmap, logo);
        }
        return bitmap;
    }

    private static void drawLogo(Bitmap target, Bitmap logo) {
        int side = Math.min(target.getWidth(), target.getHeight());
        float box = side / 5f;
        float scale = box / Math.max(logo.getWidth(), logo.getHeight());
        float logoW = logo.getWidth() * scale;
        float logoH = logo.getHeight() * scale;
        float cx = target.getWidth() / 2f;
        float cy = target.getHeight() / 2f;
        float pad = box * 0.08f;
        Canvas canvas = new Canvas(target);
        Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        padPaint.setColor(Color.WHITE);
        RectF padRect = new RectF(cx - logoW / 2f - pad, cy - logoH / 2f - pad, cx + logoW / 2f + pad, cy + logoH / 2f + pad);
        canvas.drawRoundRect(padRect, pad, pad, padPaint);
        RectF logoRect = new RectF(cx - logoW / 2f, cy - logoH / 2f, cx + logoW / 2f, cy + logoH / 2f);
        canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()), logoRect, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
