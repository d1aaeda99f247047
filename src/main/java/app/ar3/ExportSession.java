/*
 * Tracks one export in progress: the coroutine job, the open HTTP connection and the progress
 * dialog, along with the host activity and a callback dispatcher. cancel stops the job,
 * disconnects the connection and dismisses the dialog, in that order, and leaves the connection
 * and dialog cleared.
 */
package app.ar3;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;
import app.viewer.CallbackDispatcher;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.Job;

public final class ExportSession {
    public final AppCompatActivity activity;
    public final CallbackDispatcher callbacks;
    /**
     * An AtomicReference, so any thread can take and clear the connection in one step.
     */
    public final AtomicReference connection;
    public InfoSheetDialog dialog;
    public Job job;

    public ExportSession(AppCompatActivity hostActivity, CallbackDispatcher callbackDispatcher) {
        this.activity = hostActivity;
        this.callbacks = callbackDispatcher;
        this.connection = new AtomicReference();
    }

    public final void cancel() {
        Job currentJob = this.job;
        if (currentJob != null) {
            currentJob.cancel(null);
        }
        // getAndSet(null) hands the connection to only one caller, so concurrent cancels
        // disconnect it once.
        HttpURLConnection httpURLConnection = (HttpURLConnection) this.connection.getAndSet(null);
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
        Dialog currentDialog = this.dialog;
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        this.dialog = null;
    }
}
