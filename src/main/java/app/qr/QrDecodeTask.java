/*
 * Runnable that decodes one camera frame and hands the outcome back to a QrAnchorTracker. It
 * copies a cropped window of the image's luma plane, closes the image, decodes a QR from the copy,
 * and parses the text into a marker. When the decoder also reports corner geometry, the corners
 * are mapped through transform and must lie inside the scan region. A unit world-space ray through
 * the marker centre is then built from the intrinsics and camera pose. The DecodeResult is
 * published to decoder.pending only while the decoder is open and its generation still matches,
 * and decoder.running is cleared at the end.
 */
package app.qr;

import android.media.Image;
import android.os.SystemClock;

import com.google.ar.core.Pose;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import app.content.QrParsing;
import kotlin.collections.CollectionsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public final class QrDecodeTask implements Runnable {
    public final Image image;
    public final QrAnchorTracker decoder;
    public final int width;
    public final int height;
    public final int generation;
    public final long time;
    public final Pose camera;
    /**
     * offsetX and offsetY are the crop origin inside the full plane, in pixels; width and height
     * are the crop size.
     */
    public final int offsetX;
    public final int offsetY;
    /**
     * Read as three (x, y) points P0, P1, P2 that span the affine map applied to corners.
     */
    public final float[] transform;
    public final QrScanRegion region;
    /**
     * Index 0 is x and index 1 is y, in full-image pixels, since they are applied after the crop
     * offset is added back.
     */
    public final float[] principalPoint;
    public final float[] focalLength;

    public QrDecodeTask(Image image, QrAnchorTracker decoder, int width, int height, int generation, long time, Pose camera, int offsetX, int offsetY, float[] transform, QrScanRegion region, float[] principalPoint, float[] focalLength) {
        this.image = image;
        this.decoder = decoder;
        this.width = width;
        this.height = height;
        this.generation = generation;
        this.time = time;
        this.camera = camera;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.transform = transform;
        this.region = region;
        this.principalPoint = principalPoint;
        this.focalLength = focalLength;
    }

    @Override
    public final void run() {
        // Start time for the decodeMs value written to the log.
        long t = SystemClock.elapsedRealtime();
        DecodeResult result;
        try {
            byte[] luma;
            // Copy the cropped luma plane; the image is closed whether or not the copy succeeds.
            try {
                Image.Plane plane0 = image.getPlanes()[0];
                // A duplicate has its own position, so reading never moves the position of the
                // plane's shared buffer.
                ByteBuffer buffer = plane0.getBuffer().duplicate();
                Intrinsics.checkNotNullExpressionValue(buffer, "duplicate(...)");
                int rowStride = plane0.getRowStride();
                int pixelStride = plane0.getPixelStride();
                int base = buffer.position();
                luma = new byte[width * height];
                // With a pixel stride of 1 each row is contiguous, so one bulk get copies width
                // bytes per row.
                if (pixelStride == 1) {
                    ByteBuffer row0 = buffer.duplicate();
                    for (int y = 0; y < height; y++) {
                        row0.position(base + ((offsetY + y) * rowStride) + offsetX);
                        row0.get(luma, y * width, width);
                    }
                } else {
                    // Interleaved layout: bytes are read one at a time with absolute gets.
                    // Example: rowStride 640, pixelStride 2, offsetX 10, offsetY 5 gives base +
                    // 5*640 + 20 = base + 3220 for the first pixel.
                    for (int y2 = 0; y2 < height; y2++) {
                        for (int x = 0; x < width; x++) {
                            luma[(y2 * width) + x] = buffer.get(base + ((offsetY + y2) * rowStride) + ((offsetX + x) * pixelStride));
                        }
                    }
                }
            } catch (Throwable e) {
                AutoCloseableKt.closeFinally(image, e);
                throw e;
            }
            // The image is released right after the copy, so decoding below works only on luma.
            AutoCloseableKt.closeFinally(image, null);
            // Any exception from here on falls to the outer catch, where NotFoundException gets
            // its own hint.
            Result read = QrAnchorTracker.decodeQrCode(luma, width, height);
            String text = read.getText();
            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
            QrMarker parsed = QrParsing.parseMarker(text);
            // A marker with a blank id or a NaN or infinite coordinate counts as unparsed.
            if (parsed == null || StringsKt.isBlank(parsed.id) || !Float.isFinite(parsed.x) || !Float.isFinite(parsed.y) || !Float.isFinite(parsed.z)) {
                parsed = null;
            }
            Map metadata = read.getResultMetadata();
            // The corner geometry travels in the OTHER metadata entry; any other type there is
            // treated as absent.
            Object detection = metadata == null ? null : metadata.get(ResultMetadataType.OTHER);
            Measurement planar = detection instanceof Measurement ? (Measurement) detection : null;
            if (parsed != null) {
                if (planar == null) {
                    Intrinsics.checkNotNull(camera);
                    // Mask 984 keeps only the message, so the result carries a hint and no marker.
                    result = new DecodeResult(generation, time, camera, null, null, "QR прочитан. Покажите весь квадрат и держите камеру ровнее", false, null, null, null, 984);
                } else {
                    // The corners are copied so planar.outline is left untouched. The copy always
                    // has 8 floats, four (x, y) pairs, padded with zeros if the source is shorter.
                    float[] corners = Arrays.copyOf(planar.outline, 8);
                    Intrinsics.checkNotNullExpressionValue(corners, "copyOf(...)");
                    // Map each corner (x, y pair) from crop coordinates into view coordinates.
                    int last = ProgressionUtilKt.getProgressionLastElement(0, corners.length - 1, 2);
                    if (last >= 0) {
                        int index = 0;
                        while (true) {
                            float imageU = corners[index] + offsetX;
                            float imageV = corners[index + 1] + offsetY;
                            // Computes P0 + u*(P1 - P0) + v*(P2 - P0). Example: transform {0,0,
                            // 2,0, 0,3} with u = 1, v = 1 gives (2, 3).
                            corners[index] = (transform[4] - transform[0]) * imageV + ((transform[2] - transform[0]) * imageU + transform[0]);
                            corners[index + 1] = (transform[5] - transform[1]) * imageV + ((transform[3] - transform[1]) * imageU + transform[1]);
                            if (index == last) {
                                break;
                            }
                            index += 2;
                        }
                    }
                    // Every mapped corner must pass the region test; otherwise the frame is
                    // rejected with a hint.
                    if (!region.containsPoints(corners)) {
                        Intrinsics.checkNotNull(camera);
                        result = new DecodeResult(generation, time, camera, null, null, "Поместите QR целиком, вместе с белой рамкой, внутрь прицела", false, null, null, null, 984);
                    } else {
                        // The centre, like the corners, is in crop coordinates and is shifted back
                        // to full-image pixels.
                        float imageU2 = planar.centre[0] + offsetX;
                        float imageV2 = planar.centre[1] + offsetY;
                        // Pinhole direction in camera space: y is negated and the camera looks
                        // down -z. Pose.rotateVector applies only the pose rotation, not its
                        // translation. At the principal point the direction is (0, 0, -1).
                        float[] ray = camera.rotateVector(new float[]{(imageU2 - principalPoint[0]) / focalLength[0], -(imageV2 - principalPoint[1]) / focalLength[1], -1.0f});
                        Intrinsics.checkNotNull(ray);
                        double sum = 0.0d;
                        for (float component : ray) {
                            sum += component * component;
                        }
                        // The camera-space vector has a z of -1 and a rotation keeps length, so
                        // length is at least 1.
                        float length = (float) Math.sqrt(sum);
                        String coordinatesText = read.getText();
                        Intrinsics.checkNotNullExpressionValue(coordinatesText, "getText(...)");
                        // The raw text is split on '|' and its last three parts are kept. Parts that do
                        // not parse, or parse to a non-finite value, are dropped.
                        Iterable parts = CollectionsKt.takeLast(StringsKt.split(coordinatesText, new char[]{'|'}, false, 0), 3);
                        ArrayList values = new ArrayList();
                        for (String part : (Iterable<String>) parts) {
                            Number value = StringsKt.toFloatOrNull(part);
                            if (value == null || !Float.isFinite(value.floatValue())) {
                                value = null;
                            }
                            if (value != null) {
                                values.add(value);
                            }
                        }
                        float[] unitRay = new float[3];
                        for (int i = 0; i < 3; i++) {
                            unitRay[i] = ray[i] / length;
                        }
                        boolean perspectiveCorrected = planar.perspectiveCorrected;
                        // Source coordinates are kept only when exactly three parts parsed; any
                        // other count gives null.
                        if (values.size() != 3) {
                            values = null;
                        }
                        float[] sourceCoordinates = values != null ? CollectionsKt.toFloatArray(values) : null;
                        String prefixText = read.getText();
                        Intrinsics.checkNotNullExpressionValue(prefixText, "getText(...)");
                        // Case-sensitive prefix test: "GEO1|" gives SURVEY, "CAD1|" gives CAD,
                        // anything else MODEL.
                        ModelType coordinateSystem = StringsKt.startsWith(prefixText, "GEO1|", false) ? ModelType.SURVEY : StringsKt.startsWith(prefixText, "CAD1|", false) ? ModelType.CAD : ModelType.MODEL;
                        // Mask 32 clears only the message, so every other argument is stored as
                        // given.
                        result = new DecodeResult(generation, time, camera, parsed, unitRay, null, perspectiveCorrected, region, sourceCoordinates, coordinateSystem, 32);
                    }
                }
            } else {
                Intrinsics.checkNotNull(camera);
                // Reached when the text does not yield a usable marker.
                result = new DecodeResult(generation, time, camera, null, null, "Нужен QR проекта с координатами в метрах", false, null, null, null, 984);
            }
        } catch (Exception e) {
            // A reader failure asks the user to aim at the marker; any other failure means the frame could not be read.
            if (e instanceof NotFoundException) {
                Intrinsics.checkNotNull(camera);
                result = new DecodeResult(generation, time, camera, null, null, "Наведите на QR-маркер и удерживайте камеру", false, null, null, null, 984);
            } else {
                Intrinsics.checkNotNull(camera);
                result = new DecodeResult(generation, time, camera, null, null, "Не удалось прочитать QR. Поднесите камеру ближе", false, null, null, null, 984);
            }
        }
        try {
            // A result from a closed decoder or an older generation is dropped, so a stale frame
            // cannot overwrite a newer one.
            if (!decoder.closed && generation == decoder.generation.get()) {
                decoder.pending.set(result);
            }
            // Logged for every attempt that reaches here, published or not; read is true only when
            // a marker was found.
            decoder.log.invoke("qr decodeMs=" + (SystemClock.elapsedRealtime() - t) + " read=" + (result.marker != null));
        } finally {
            // Cleared in finally so running goes back to false even if logging throws.
            decoder.running.set(false);
        }
    }
}
