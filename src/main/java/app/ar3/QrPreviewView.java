package app.ar3;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.qr.ModelType;
import app.qr.QrMarker;

/** Content of the "Принять QR?" dialog: what the scanned marker says. */
public final class QrPreviewView extends LinearLayout {
    public final QrMarker marker;
    public final ModelType coordinateSystem;
    public final boolean editing;

    public QrPreviewView(Context context, QrMarker marker, ModelType coordinateSystem, boolean editing) {
        super(context);
        this.marker = marker;
        this.coordinateSystem = coordinateSystem;
        this.editing = editing;
        setOrientation(VERTICAL);
        int padding = dp(20);
        setPadding(padding, dp(8), padding, 0);
        if (editing) {
            addLine("Исправление координат метки", 14f, 0xFF6D36D9);
        }
        addLine("Метка " + marker.id, 16f, 0xFF202329);
        addLine(String.format(Locale.ROOT, "X %.3f · Y %.3f · Z %.3f м", marker.x, marker.y, marker.z), 14f, 0xFF202329);
        addLine(systemLabel(coordinateSystem), 13f, 0xFF6B7280);
    }

    private static String systemLabel(ModelType system) {
        switch (system) {
            case CAD:
                return "Система координат: CAD";
            case SURVEY:
                return "Система координат: геодезическая (GEO)";
            default:
                return "Система координат: модели";
        }
    }

    private void addLine(String text, float size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(4);
        addView(view, params);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
