package app.ifc;

import android.widget.TextView;

import app.ar3.InfoSheetDialog;
import app.viewer.ModelLoadTask;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ProgressUpdater implements Function1<Progress, Unit> {
    public final ConversionController host;

    public final InfoSheetDialog dialog;

    public final TextView statusView;

    public final LinearProgressIndicator tracker;

    public final Ref.ObjectRef holder;

    public ProgressUpdater(ConversionController host, InfoSheetDialog dialog, TextView statusView, LinearProgressIndicator tracker, Ref.ObjectRef holder) {
        this.host = host;
        this.dialog = dialog;
        this.statusView = statusView;
        this.tracker = tracker;
        this.holder = holder;
    }

    @Override
    public Unit invoke(Progress p) {
        Progress p2 = p;
        // The update goes through runOnUiThread, so the dialog and TextView are touched on the UI
        // thread whatever thread calls invoke. A non-Progress argument throws ClassCastException.
        this.host.activity.runOnUiThread(new ModelLoadTask(this.dialog, this.statusView, p2, this.tracker, this.holder));
        return Unit.INSTANCE;
    }
}
