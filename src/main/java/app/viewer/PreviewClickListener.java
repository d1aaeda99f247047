/*
 * Handles two clicks chosen by kind: kind 0 cycles the main activity's preview style, persists it,
 * refreshes the style button and hands the new style to the GL thread, while any other kind
 * switches a marker-coordinates dialog into editing mode. The owner, view and two Object slots are
 * cast per kind, so the constructor arguments must fit the kind. The nested types describe the
 * dialog and marker shape that the second mode reads.
 */
package app.viewer;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bim_inspector.MainActivity;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PreviewClickListener implements View.OnClickListener{
    public final KeyEvent.Callback owner;
    public final View view;
    public final Object list;
    public final Object otherList;
    public final int kind;

    /**
     * What kind 1 needs from the marker-coordinates dialog. The dialog class itself is absent from
     * the sources and nothing builds kind 1; a dialog that implements this can be passed as owner.
     */
    public abstract static class MarkerCoordinatesDialog extends android.app.Dialog {
        /** True once the coordinate fields are shown. */
        public boolean editing;
        /** The marker being edited; only its name is read here. */
        public NamedMarker marker;

        protected MarkerCoordinatesDialog(android.content.Context context) {
            super(context);
        }
    }

    /** A marker as kind 1 reads it: its display name. */
    public static class NamedMarker {
        public String name;
    }

    /**
     * The owner must be a MainActivity for kind 0 or a MarkerCoordinatesDialog otherwise; both an
     * activity and a dialog satisfy KeyEvent.Callback.
     */
    public PreviewClickListener(KeyEvent.Callback activity, View view, Object list, Object otherList, int kind) {
        this.kind = kind;
        owner = activity;
        this.view = view;
        this.list = list;
        this.otherList = otherList;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) owner;
                ImageButton button = (ImageButton) view;
                List styleIds = (List) list;
                List styleLabels = (List) otherList;

                // Cycle to the next style (0, 1, 2).
                mainActivity.previewStyle = (mainActivity.previewStyle + 1) % 3;
                // The new style is saved as the int style in the private preview_style
                // preferences; e.g. style 2 wraps to 0 and 0 is what gets stored.
                mainActivity.getSharedPreferences("preview_style", 0).edit().putInt("style", mainActivity.previewStyle).apply();
                MainActivity.bindTextureButton(button, styleIds, mainActivity, styleLabels);
                // The style is copied to a local before queueing, so the GL task receives the
                // value set by this click.
                int i = mainActivity.previewStyle;
                GLSurfaceView gLSurfaceView = mainActivity.modelPreviewGL;
                // modelPreviewGL is lateinit; an unset view throws here instead of queueing.
                if (gLSurfaceView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                    throw null;
                }
                gLSurfaceView.queueEvent(new UiUpdateTask(
                        mainActivity, i,0));
                return;
            }
            default: {
                MarkerCoordinatesDialog controller = (MarkerCoordinatesDialog) owner;
                TextView summary = (TextView) view;
                LinearLayout fields = (LinearLayout) list;
                MaterialButton startButton = (MaterialButton) otherList;

                controller.editing = true;
                // take keeps at most the first 100 characters of the marker name in the summary.
                summary.setText("Метка «" + StringsKt.take(controller.marker.name, 100) + "» · координаты, м");
                fields.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                break;
            }

        }
    }
}
