package app.content;

import app.qr.QrMarker;

/**
 * Reads the marker payload written by QrCodes.buildQrData: "CAD1|id|x|y|z" or "GEO1|id|x|y|z".
 * A payload without a prefix ("id|x|y|z", model coordinates) is read too. Anything else gives
 * null.
 */
public final class QrParsing {
    private QrParsing() {
    }

    public static QrMarker parseMarker(String text) {
        String[] parts = text.trim().split("\\|", -1);
        int first;
        if (parts.length == 5 && (parts[0].equals("CAD1") || parts[0].equals("GEO1"))) {
            first = 1;
        } else if (parts.length == 4 && !parts[0].equals("CAD1") && !parts[0].equals("GEO1")) {
            first = 0;
        } else {
            return null;
        }
        String id = parts[first].trim();
        if (id.isEmpty()) {
            return null;
        }
        float[] values = new float[3];
        for (int i = 0; i < 3; i++) {
            Float value = parseNumber(parts[first + 1 + i]);
            if (value == null) {
                return null;
            }
            values[i] = value;
        }
        return new QrMarker(id, values[0], values[1], values[2]);
    }

    private static Float parseNumber(String text) {
        String trimmed = text.trim();
        // Float.parseFloat would also take "NaN", "Infinity" and a trailing "f"/"d".
        if (trimmed.isEmpty() || !trimmed.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
            return null;
        }
        float value = Float.parseFloat(trimmed);
        return Float.isFinite(value) ? value : null;
    }
}
