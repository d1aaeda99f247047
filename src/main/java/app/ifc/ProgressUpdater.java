package app.ifc;

import android.widget.TextView;

import app.ar3.InfoSheetDialog;
import app.viewer.ModelLoadTask;

public final class ProgressUpdater implements d6.l_2 {
    public final ConversionController host;

    public final InfoSheetDialog dialog;

    public final TextView statusView;

    public final p3.p_2 tracker;

    public final e6.s_2 holder;

    public ProgressUpdater(ConversionController host, InfoSheetDialog dialog, TextView statusView, p3.p_2 tracker, e6.s_2 holder) {
        this.host = host;
        this.dialog = dialog;
        this.statusView = statusView;
        this.tracker = tracker;
        this.holder = holder;
    }

    @Override
    public Object j(Object p) {
        Progress p2 = (Progress) p;
        // The update goes through runOnUiThread, so the dialog and TextView are touched on the UI
        // thread whatever thread calls j. A non-Progress argument throws ClassCastException.
        this.host.activity.runOnUiThread(new ModelLoadTask(this.dialog, this.statusView, p2, this.tracker, this.holder));
        return p5.h_2.a;
    }
}
