/*
 * Updates a download progress bar and its status text from byte counts captured when it was
 * created, doing nothing once the dialog is no longer showing. With no known total the bar turns
 * indeterminate and the text gives only the downloaded amount.
 */
package app.ar3;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

public final class ProgressUpdater implements Runnable {
    public final InfoSheetDialog dialog;
    public final ProgressBar progressBar;
    public final long totalBytes;
    public final long downloadedBytes;
    public final TextView statusText;

    public ProgressUpdater(InfoSheetDialog dialog, ProgressBar progressBar, long totalBytes, long downloadedBytes, TextView statusText) {
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        if (this.dialog.isShowing()) {
            ProgressBar progressBar = this.progressBar;
            progressBar.setIndeterminate(this.totalBytes <= 0L);
            if (this.totalBytes > 0L) {
                // Progress is in thousandths, so 500 of 2000 bytes sets 250; multiplying before
                // dividing keeps the precision in long arithmetic.
                progressBar.setProgress((int)(this.downloadedBytes * 1000L / this.totalBytes));
            }

            // Bytes become megabytes through division by 1048576, shown to one decimal, e.g.
            // 1572864 bytes shows as 1.5.
            String text = String.format("Скачано %.1f МБ", Arrays.copyOf(new Object[]{(double)this.downloadedBytes / (double)1048576.0F}, 1)).concat(
                    this.totalBytes > 0L ? String.format(" из %.1f МБ", Arrays.copyOf(new Object[]{(double)this.totalBytes / (double)1048576.0F}, 1)) : ""
            );
            statusText.setText(text);
        }
    }
}
