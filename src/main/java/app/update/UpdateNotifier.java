/*
 * Shows the update sheet for an AppRelease over the host activity and records that it was shown.
 * showUpdateDialog builds the Russian message from the release's version name, size and change
 * lines. It adds a download button handled by ActionClickListener kind 0, then stores the release
 * through UpdateStore.
 */
package app.update;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.example.bim_inspector.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.Locale;

import app.viewer.MappingFunction;

import app.ar3.InfoSheetDialog;
import app.ar3.ArSessionHelper;

import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.Job;

public final class UpdateNotifier {
    public final AppCompatActivity activity;
    public final UpdateStore store;
    public Job scope;
    public Snackbar prefsHolder;
    public boolean isActive;

    public UpdateNotifier(AppCompatActivity activity) {
        this.activity = activity;
        this.store = new UpdateStore(activity);
    }

    public static final void showUpdateDialog(final UpdateNotifier host, final AppRelease release) {
        // Skipped when the activity is not resumed; nothing is recorded then, so the release does
        // not count as shown.
        if (!host.isActivityResumed()) {
            return;
        }
        // Joins the lines with newlines and no count limit, mapping each one through
        // MappingFunction(14) first.
        String joined = CollectionsKt.joinToString((Iterable) release.changes, "\n", "", "", -1, "...", new MappingFunction(14));
        Locale locale = Locale.forLanguageTag("ru-RU");
        // Decimal megabytes to one decimal place in Russian format: 52340000 bytes gives 52.34,
        // printed as 52,3.
        String sizeMb = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(release.sizeBytes / 1000000.0d)}, 1));

        StringBuilder body = new StringBuilder();
        body.append("Установлена 3.4.2");
        body.append(" \u00b7 новая ");
        body.append(release.versionName);
        body.append(" \u00b7 ");
        body.append(sizeMb);
        body.append(" МБ\n\n");
        // With no change lines the empty join adds nothing, so the instructions follow the header
        // after a single blank line.
        String message = body.append(joined.length() == 0 ? "" : joined.concat("\n\n")).append(
                "Скачайте APK на сайте и откройте его. Android предложит обновить приложение. Не удаляйте SITEVIEW PRO перед установкой: модели, настройки и лицензия сохранятся.").toString();

        final InfoSheetDialog sheet = new InfoSheetDialog(host.activity, "Новая версия SITEVIEW PRO", R.drawable.ic_inspector_info);
        sheet.addText(message);
        InfoSheetDialog.styleActionButton$default(sheet, "Скачать обновление", new ActionClickListener(sheet, host, 0), 6);
        sheet.showStatus("Позже");
        sheet.show();
        // Recorded only after show, so an exception while building the sheet leaves the release
        // unrecorded.
        host.store.recordShown(release);
    }

    public final void openLink(String message, String url) {
        int cyanColor = InfoSheetDialog.ZERO_VALUE;
        ArSessionHelper.openInBrowser(activity, message, url);
    }
    /** A plain message dialog (title and text), for the update-check results. */
    public final void showMessage(String title, String message) {
        ArSessionHelper.showErrorDialog(activity, title, message);
    }

    /**
     * False for a finishing or destroyed activity, or for one whose lifecycle is below RESUMED.
     */
    public final boolean isActivityResumed() {
        AppCompatActivity activity = this.activity;
        return (activity.isFinishing() || activity.isDestroyed() || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) ? false : true;
    }
}
