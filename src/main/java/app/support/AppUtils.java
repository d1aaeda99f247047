package app.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ar.SupportUtils;
import app.qr.AlignmentResult;
import app.qr.ArPoseResult;
import app.qr.Vector3;
import app.util.AppHelpers;
import app.viewer.BIModel;
import scene.SceneMarker;
import scene.SceneRoutePlacement;

/**
 * Model JSON, saved-pose files, licence day counts and the point fits of the AR calibration.
 * Model and AR coordinates are both Y-up, so every fit turns only about the vertical axis.
 */
public final class AppUtils {
    /** "BIP1": first int of a pose file. */
    private static final int POSE_MAGIC = 0x42495031;
    private static final int POSE_MAX_BYTES = 100_000;
    private static final int MAX_MARKERS = 100;
    private static final int MAX_MARKER_ID = 180;

    /** Largest spread of the marker heights that still sets the model height (as fitHeight). */
    private static final float HEIGHT_TOLERANCE = 0.15f;
    /** Largest plan shift a single QR may apply to an existing calibration. */
    private static final float MAX_QR_CORRECTION = 1.0f;
    /** Used when the caller's horizontal tolerance is not a positive number. */
    private static final float DEFAULT_QR_TOLERANCE = 0.1f;
    private static final float MIN_QR_SPAN = 0.5f;

    private AppUtils() {
    }

    // ---- Model JSON ----

    /** Reads a model written by BIModel.toJson (the current_model.bim file). */
    public static BIModel modelFromJson(JSONObject json) throws JSONException {
        String version = json.optString("version", "1.0");
        String project = json.optString("project", "Unnamed");
        String description = json.optString("description", "");
        ArrayList elements = new ArrayList();
        JSONArray array = json.optJSONArray("elements");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                elements.add(SupportUtils.parseElement(array.getJSONObject(i)));
            }
        }
        return new BIModel(version, project, description, elements);
    }

    // ---- Saved pose (the .pose file beside a saved scene) ----

    /**
     * Layout, big-endian: int magic, long savedAt, 16 floats modelInAnchor, booleans calibrated
     * and heightReliable, int marker count (0 to 100), and per marker a UTF id (at most 180
     * chars), 3 floats modelPoint, 3 floats measured and a boolean heightOnly; then a long CRC32
     * of everything before it.
     */
    public static byte[] encodePose(SceneRoutePlacement pose) throws IOException {
        List markers = pose.markersInAnchor;
        if (markers.size() > MAX_MARKERS) {
            throw new IllegalArgumentException("Too many markers: " + markers.size());
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(POSE_MAGIC);
        out.writeLong(pose.savedAt);
        writeFloats(out, pose.modelInAnchor, 16);
        out.writeBoolean(pose.calibrated);
        out.writeBoolean(pose.heightReliable);
        out.writeInt(markers.size());
        for (Object item : markers) {
            SceneMarker marker = (SceneMarker) item;
            if (marker.id.length() > MAX_MARKER_ID) {
                throw new IllegalArgumentException("Marker id too long");
            }
            out.writeUTF(marker.id);
            writeFloats(out, marker.modelPoint, 3);
            writeFloats(out, marker.measured, 3);
            out.writeBoolean(marker.heightOnly);
        }
        out.flush();
        CRC32 crc = new CRC32();
        crc.update(buffer.toByteArray());
        out.writeLong(crc.getValue());
        out.flush();
        return buffer.toByteArray();
    }

    /** Reads what encodePose wrote; a damaged or foreign file throws. */
    public static SceneRoutePlacement decodePose(byte[] data) throws IOException {
        if (data.length < 12 || data.length > POSE_MAX_BYTES) {
            throw new IllegalArgumentException("Bad pose file size");
        }
        int payloadLength = data.length - 8;
        long stored = new DataInputStream(new ByteArrayInputStream(data, payloadLength, 8)).readLong();
        CRC32 crc = new CRC32();
        crc.update(data, 0, payloadLength);
        if (stored != crc.getValue()) {
            throw new IllegalArgumentException("Pose file checksum mismatch");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, payloadLength));
        if (in.readInt() != POSE_MAGIC) {
            throw new IllegalArgumentException("Not a pose file");
        }
        long savedAt = in.readLong();
        float[] modelInAnchor = readFloats(in, 16);
        boolean calibrated = in.readBoolean();
        boolean heightReliable = in.readBoolean();
        int count = in.readInt();
        if (count < 0 || count > MAX_MARKERS) {
            throw new IllegalArgumentException("Bad marker count");
        }
        ArrayList markers = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            String id = in.readUTF();
            if (id.length() > MAX_MARKER_ID) {
                throw new IllegalArgumentException("Marker id too long");
            }
            float[] modelPoint = readFloats(in, 3);
            float[] measured = readFloats(in, 3);
            boolean heightOnly = in.readBoolean();
            markers.add(new SceneMarker(id, modelPoint, measured, heightOnly));
        }
        if (in.available() != 0) {
            throw new IllegalArgumentException("Trailing bytes in pose file");
        }
        return new SceneRoutePlacement(savedAt, modelInAnchor, markers, calibrated, heightReliable);
    }

    private static void writeFloats(DataOutputStream out, float[] values, int count) throws IOException {
        if (values.length != count) {
            throw new IllegalArgumentException("Expected " + count + " values");
        }
        for (float value : values) {
            if (!isFinite(value)) {
                throw new IllegalArgumentException("Non-finite value");
            }
            out.writeFloat(value);
        }
    }

    private static float[] readFloats(DataInputStream in, int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readFloat();
            if (!isFinite(values[i])) {
                throw new IllegalArgumentException("Non-finite value");
            }
        }
        return values;
    }

    // ---- Licence days ----

    /** Whole days from now until expiry (epoch seconds), rounded up; 0 once expired. */
    public static long daysLeft(long expirySeconds, long nowSeconds) {
        long remaining = Math.max(0L, expirySeconds - nowSeconds);
        return remaining / 86400L + (remaining % 86400L == 0L ? 0L : 1L);
    }

    /** "1 день", "3 дня", "11 дней", "21 день". */
    public static String formatDays(long days) {
        long lastTwo = Math.abs(days) % 100;
        long last = lastTwo % 10;
        String word;
        if (last == 1 && lastTwo != 11) {
            word = "день";
        } else if (last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14)) {
            word = "дня";
        } else {
            word = "дней";
        }
        return days + " " + word;
    }

    // ---- Calibration fits ----

    /**
     * Approximate element alignment from picked points only: the yaw about the vertical axis and
     * the translation that best map the model points onto the measured points (least squares).
     * The matrix is column-major and maps model to AR coordinates.
     */
    public static AlignmentResult computeCalibrationTransform(List<Vector3> modelPoints, List<Vector3> measuredPoints) {
        int n = modelPoints.size();
        if (n < 2 || measuredPoints.size() != n) {
            throw new IllegalArgumentException("Нужны минимум два разных элемента");
        }
        for (int i = 0; i < n; i++) {
            if (!modelPoints.get(i).getFinite() || !measuredPoints.get(i).getFinite()) {
                throw new IllegalArgumentException("Некорректные координаты точек");
            }
        }
        double span = 0.0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                Vector3 a = modelPoints.get(i);
                Vector3 b = modelPoints.get(j);
                span = Math.max(span, Math.hypot(a.x - b.x, a.z - b.z));
                double modelDistance = a.minus(b).length();
                double measuredDistance = measuredPoints.get(i).minus(measuredPoints.get(j)).length();
                // Same rule as the surface fit: at most 0.30 m or 4% of the distance.
                if (!(Math.abs(measuredDistance - modelDistance) <= Math.max(0.30, modelDistance * 0.04))) {
                    throw new IllegalArgumentException("Расстояния между опорами не совпадают. Проверьте выбранные точки");
                }
            }
        }
        if (span < 1.5) {
            throw new IllegalArgumentException("Выберите элементы на расстоянии от 1,5 м друг от друга");
        }
        double[] model = new double[n * 3];
        double[] measured = new double[n * 3];
        for (int i = 0; i < n; i++) {
            Vector3 m = modelPoints.get(i);
            Vector3 a = measuredPoints.get(i);
            model[i * 3] = m.x;
            model[i * 3 + 1] = m.y;
            model[i * 3 + 2] = m.z;
            measured[i * 3] = a.x;
            measured[i * 3 + 1] = a.y;
            measured[i * 3 + 2] = a.z;
        }
        YawFit fit = fitYaw(model, measured, n);
        double ty = 0.0;
        for (int i = 0; i < n; i++) {
            ty += measured[i * 3 + 1] - model[i * 3 + 1];
        }
        ty /= n;
        float[] matrix = fit.matrix((float) ty);
        double sum = 0.0;
        double worst = 0.0;
        for (int i = 0; i < n; i++) {
            double d = residual3(matrix, model, measured, i);
            sum += d * d;
            worst = Math.max(worst, d);
        }
        // Each point must land within 0.25 m of its measurement.
        if (!(worst <= 0.25)) {
            throw new IllegalArgumentException(String.format(
                    "Расхождение %.0f мм больше 250 мм. Уточните опорные точки", worst * 1000));
        }
        // Every picked pair took part in the fit.
        return new AlignmentResult(matrix, Math.sqrt(sum / n), worst, 1.0, n);
    }

    /**
     * Full QR calibration from two or more markers. The plan position and yaw come from the
     * markers' horizontal positions; the height comes from the markers when their heights agree
     * and ignoreHeight is off, otherwise the model keeps currentHeight (the vertical translation
     * of the current placement at unit scale).
     *
     * @param modelPoints    marker positions in the model (Y up)
     * @param arPoints       the same markers' anchor positions in AR
     * @param tolerance      largest plan misfit allowed for any marker, metres
     * @param currentHeight  vertical translation kept when the marker heights are not used
     */
    public static ArPoseResult computeLevelingTransform(List<float[]> modelPoints, List<float[]> arPoints, float tolerance,
                                                        float currentHeight, boolean ignoreHeight) {
        int n = modelPoints.size();
        if (n < 2 || arPoints.size() != n) {
            throw new IllegalArgumentException("Для привязки нужны минимум две QR-метки");
        }
        double[] model = new double[n * 3];
        double[] measured = new double[n * 3];
        for (int i = 0; i < n; i++) {
            float[] m = modelPoints.get(i);
            float[] a = arPoints.get(i);
            for (int k = 0; k < 3; k++) {
                if (!isFinite(m[k]) || !isFinite(a[k])) {
                    throw new IllegalArgumentException("Некорректные координаты QR");
                }
                model[i * 3 + k] = m[k];
                measured[i * 3 + k] = a[k];
            }
        }
        if (!isFinite(currentHeight)) {
            throw new IllegalArgumentException("Некорректная высота модели");
        }
        double span = 0.0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                span = Math.max(span, Math.hypot(model[i * 3] - model[j * 3], model[i * 3 + 2] - model[j * 3 + 2]));
            }
        }
        if (span < MIN_QR_SPAN) {
            throw new IllegalArgumentException("Метки слишком близко друг к другу: нужно не меньше 0,5 м в плане");
        }
        float limit = tolerance > 0.0f && isFinite(tolerance) ? tolerance : DEFAULT_QR_TOLERANCE;

        YawFit fit = fitYaw(model, measured, n);

        // Height: offset between AR and model height of each marker.
        double meanOffset = 0.0;
        for (int i = 0; i < n; i++) {
            meanOffset += measured[i * 3 + 1] - model[i * 3 + 1];
        }
        meanOffset /= n;
        double spread = 0.0;
        for (int i = 0; i < n; i++) {
            spread = Math.max(spread, Math.abs(measured[i * 3 + 1] - model[i * 3 + 1] - meanOffset));
        }
        boolean heightReliable;
        String heightReason;
        float ty;
        if (ignoreHeight) {
            heightReliable = false;
            heightReason = null;
            ty = currentHeight;
        } else if (spread <= HEIGHT_TOLERANCE) {
            heightReliable = true;
            heightReason = null;
            ty = (float) meanOffset;
        } else {
            heightReliable = false;
            heightReason = String.format("Высоты меток расходятся на %.0f мм", spread * 1000);
            ty = currentHeight;
        }

        float[] modelToAr = fit.matrix(ty);
        double sum = 0.0;
        double worst = 0.0;
        for (int i = 0; i < n; i++) {
            float[] p = AppHelpers.transformPoint(modelToAr, new float[]{(float) model[i * 3], (float) model[i * 3 + 1], (float) model[i * 3 + 2]});
            double d = Math.hypot(p[0] - measured[i * 3], p[2] - measured[i * 3 + 2]);
            sum += d * d;
            worst = Math.max(worst, d);
        }
        if (!(worst <= limit)) {
            throw new IllegalArgumentException(String.format(
                    "Невязка %.0f мм больше допустимых %.0f мм. Проверьте координаты меток и переснимите QR",
                    worst * 1000, limit * 1000));
        }
        float[] arToModel = AppHelpers.invertTransform(modelToAr);
        return new ArPoseResult(arToModel, modelToAr, (float) Math.sqrt(sum / n), heightReliable, (float) spread, heightReason);
    }

    /**
     * Refines an existing placement with one QR marker: the direction is kept and the model is
     * shifted so the marker's model point lands on its AR position. Throws
     * IllegalArgumentException when the shift is too large for a correction.
     *
     * @param modelPoint the marker in model coordinates
     * @param arPoint    the marker anchor's AR position
     * @param modelToAr  the current model matrix (model to AR)
     */
    public static ArPoseResult computeQrCorrection(float[] modelPoint, float[] arPoint, float[] modelToAr, boolean ignoreHeight) {
        if (modelPoint.length < 3 || arPoint.length < 3 || modelToAr.length != 16) {
            throw new IllegalArgumentException("Некорректные данные QR");
        }
        for (int i = 0; i < 3; i++) {
            if (!isFinite(modelPoint[i]) || !isFinite(arPoint[i])) {
                throw new IllegalArgumentException("Некорректные координаты QR");
            }
        }
        for (float value : modelToAr) {
            if (!isFinite(value)) {
                throw new IllegalArgumentException("Некорректное положение модели");
            }
        }
        float[] predicted = AppHelpers.transformPoint(modelToAr, modelPoint);
        float dx = arPoint[0] - predicted[0];
        float dy = arPoint[1] - predicted[1];
        float dz = arPoint[2] - predicted[2];
        float shift = (float) Math.hypot(dx, dz);
        if (!(shift <= MAX_QR_CORRECTION)) {
            throw new IllegalArgumentException(String.format(
                    "Метка в %.2f м от модели: уточнение одной меткой невозможно", shift));
        }
        boolean heightReliable;
        String heightReason;
        float heightShift;
        float heightError = Math.abs(dy);
        if (ignoreHeight) {
            heightReliable = false;
            heightReason = null;
            heightShift = 0.0f;
        } else if (heightError <= HEIGHT_TOLERANCE) {
            heightReliable = true;
            heightReason = null;
            heightShift = dy;
        } else {
            heightReliable = false;
            heightReason = String.format("Высота метки расходится с моделью на %.0f мм", heightError * 1000);
            heightShift = 0.0f;
        }
        float[] corrected = Arrays.copyOf(modelToAr, 16);
        corrected[12] += dx;
        corrected[13] += heightShift;
        corrected[14] += dz;
        float[] arToModel = AppHelpers.invertTransform(corrected);
        return new ArPoseResult(arToModel, corrected, shift, heightReliable, heightError, heightReason);
    }

    /** Yaw about the vertical axis and plan translation of a least-squares fit. */
    private static final class YawFit {
        final double cos;
        final double sin;
        final double tx;
        final double tz;

        YawFit(double angle, double tx, double tz) {
            this.cos = Math.cos(angle);
            this.sin = Math.sin(angle);
            this.tx = tx;
            this.tz = tz;
        }

        /** Column-major: the x axis maps to (cos, 0, −sin) and the z axis to (sin, 0, cos). */
        float[] matrix(float ty) {
            float c = (float) cos;
            float s = (float) sin;
            return new float[]{c, 0f, -s, 0f, 0f, 1f, 0f, 0f, s, 0f, c, 0f, (float) tx, ty, (float) tz, 1f};
        }
    }

    /** Points are packed (x, y, z) triples; only x and z take part. */
    private static YawFit fitYaw(double[] model, double[] measured, int n) {
        double mx = 0, mz = 0, ax = 0, az = 0;
        for (int i = 0; i < n; i++) {
            mx += model[i * 3];
            mz += model[i * 3 + 2];
            ax += measured[i * 3];
            az += measured[i * 3 + 2];
        }
        mx /= n;
        mz /= n;
        ax /= n;
        az /= n;
        double dot = 0.0;
        double cross = 0.0;
        for (int i = 0; i < n; i++) {
            double px = model[i * 3] - mx;
            double pz = model[i * 3 + 2] - mz;
            double qx = measured[i * 3] - ax;
            double qz = measured[i * 3 + 2] - az;
            dot += px * qx + pz * qz;
            cross += pz * qx - px * qz;
        }
        double angle = Math.atan2(cross, dot);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // t = measured centroid − R · model centroid
        double tx = ax - (c * mx + s * mz);
        double tz = az - (-s * mx + c * mz);
        return new YawFit(angle, tx, tz);
    }

    private static double residual3(float[] matrix, double[] model, double[] measured, int i) {
        float[] p = AppHelpers.transformPoint(matrix, new float[]{(float) model[i * 3], (float) model[i * 3 + 1], (float) model[i * 3 + 2]});
        double dx = p[0] - measured[i * 3];
        double dy = p[1] - measured[i * 3 + 1];
        double dz = p[2] - measured[i * 3 + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean isFinite(float value) {
        return Math.abs(value) <= Float.MAX_VALUE;
    }
}
