/*
 * Offers rich content committed by an input method to the listener before the wrapped connection
 * sees it. The target connection gets the commit only when the listener returns false.
 */
package app.content2;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

import app.dispatch.CallbackAdapter;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final CallbackAdapter listener;

    public ContentInputConnection(InputConnection target, CallbackAdapter listener) {
        super(target, false);
        this.listener = listener;
    }

    @Override
    public final boolean commitContent(final InputContentInfo inputContentInfo, int flags, Bundle opts) {
        InputContentInfoCompat info = null;
        // Below API 25, or when no info is passed, the listener receives null instead of a wrapped
        // object.
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
            info = InputContentInfoCompat.wrap(inputContentInfo);
        }
        if (listener.onCommitContent(info, flags, opts)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }

}
