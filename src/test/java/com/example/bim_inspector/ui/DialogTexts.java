package com.example.bim_inspector.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Reads the text of the dialogs a screen opens. */
final class DialogTexts {
    private DialogTexts() {
    }

    /** All TextView texts inside the dialog's window, joined by newlines. */
    static String of(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Clicks the view and returns the dialog it opened (null when no new dialog was shown). */
    static Dialog clickForDialog(View view) {
        Dialog before = ShadowDialog.getLatestDialog();
        if (before != null) {
            before.dismiss();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : after;
    }
}
