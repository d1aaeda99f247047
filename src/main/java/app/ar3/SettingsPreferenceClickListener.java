/*
 * Handles clicks on the About screen's preferences, with kind choosing the action. Kind 0 starts
 * an update check, kind 1 shows the privacy and ARCore sheet, kind 2 shows the bundled third-party
 * notices as selectable text, and any other kind opens the project website. The sheets built here
 * are InfoSheetDialogs filled with text and buttons and then shown. Each branch that finishes
 * returns true, marking the click as handled.
 */
package app.ar3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.h0_2;
import androidx.preference.Preference;

import app.ifc.CancelListener;
import app.ifc.DialogDismissAction;
import app.update.ActionClickListener;
import app.update.UpdateNotifier;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.SettingsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class SettingsPreferenceClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Chosen at construction: 0, 1 and 2 have their own case, and any other value opens the
     * website.
     */
    public final int kind;
    public final SettingsActivity.AboutFragment fragment;

    public SettingsPreferenceClickListener(SettingsActivity.AboutFragment aboutFragment, int i) {
        this.kind = i;
        this.fragment = aboutFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        final InfoSheetDialog fVarCreateInfoDialog;
        switch (this.kind) {
            case 0:
                // requireActivity throws if the fragment is detached, and the cast requires the
                // host to be a SettingsActivity.
                final UpdateNotifier updateNotifier = (UpdateNotifier) ((SettingsActivity) this.fragment.requireActivity()).getScanner().getValue();
                boolean z = updateNotifier.isActive;
                final AppCompatActivity hostActivity = updateNotifier.activity;
                // A click while a check is already running, or while the activity is not resumed,
                // does nothing but is still reported as handled.
                if (z || !updateNotifier.isActivityResumed()) {
                    return true;
                }
                Job status = updateNotifier.scope;
                if (status != null) {
                    // A job kept from an earlier check is cancelled before anything new starts.
                    status.cancel(null);
                }
                // Store installs only get a sheet pointing to the store page; no check is
                // launched, and isActive is left as it was.
                if (updateNotifier.store.isInstalledFromVkStore()) {
                    fVarCreateInfoDialog = new InfoSheetDialog(hostActivity, "Обновления в RuStore", R.drawable.ic_inspector_info);
                    fVarCreateInfoDialog.addText("Приложение установлено из RuStore. Доступные обновления можно посмотреть на его странице в магазине.");
                    InfoSheetDialog.addButton(fVarCreateInfoDialog, "Открыть RuStore", new ActionClickListener(fVarCreateInfoDialog, updateNotifier, 1), 6);
                    fVarCreateInfoDialog.addDismissButton("Закрыть");
                    fVarCreateInfoDialog.show();
                } else {
                    InfoSheetDialog fVar = new InfoSheetDialog(hostActivity, "Обновление Sample Viewer", R.drawable.ic_inspector_info);
                    fVarCreateInfoDialog = fVar;
                    fVarCreateInfoDialog.addText("Проверяем доступную версию…");
                    InfoSheetDialog.addButton(fVarCreateInfoDialog, "Отмена", new DialogDismissAction(fVarCreateInfoDialog, 10), 4);
                    // Cancelling the sheet reaches the notifier through CancelListener kind 5.
                    fVarCreateInfoDialog.setOnCancelListener(new CancelListener(5, updateNotifier));
                    fVarCreateInfoDialog.show();
                    // isActive is raised before the launch, so a second click during the check
                    // stops at the guard above.
                    updateNotifier.isActive = true;
                    // The check runs in the activity's lifecycleScope, so it is cancelled when
                    // that lifecycle is destroyed, and its Job is kept for the next click to
                    // cancel.
                    updateNotifier.scope = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(hostActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new h0_2(updateNotifier, fVar, null, 9));
                }
                return true;
            case 1:
                AppCompatActivity hostActivity2 = (AppCompatActivity) this.fragment.requireActivity();
                InfoSheetDialog fVar2 = new InfoSheetDialog(hostActivity2, "Конфиденциальность и ARCore", R.drawable.ic_inspector_info);
                fVar2.addPrivacyText();
                InfoSheetDialog.addButton(fVar2, "Закрыть", new DialogDismissAction(fVar2, 4), 6);
                fVar2.show();
                return true;
            case 2:
                try {
                    AppCompatActivity hostActivity3 = (AppCompatActivity) this.fragment.requireActivity();
                    InputStream inputStreamOpen = hostActivity3.getAssets().open("legal/THIRD_PARTY_NOTICES.txt");
                    Intrinsics.checkNotNullExpressionValue(inputStreamOpen, "open(...)");
                    Charset charset = Charsets.UTF_8;
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStreamOpen, charset);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String strReadAll;
                    try {
                        // readText loads the whole asset into one string. On failure, closeFinally
                        // closes the reader without hiding the original exception; on success, the
                        // reader is closed just below.
                        strReadAll = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, th);
                        }
                    }
                    bufferedReader.close();
                    InfoSheetDialog fVar3 = new InfoSheetDialog(hostActivity3, "Лицензии библиотек", R.drawable.ic_inspector_info);
                    TextView textViewCreateTextView = fVar3.createTextView(strReadAll, 14.0f, false);
                    textViewCreateTextView.setTextIsSelectable(true);
                    fVar3.contentLayout.addView(textViewCreateTextView);
                    InfoSheetDialog.addButton(fVar3, "Закрыть", new DialogDismissAction(fVar3, 5), 6);
                    fVar3.show();
                    return true;
                } catch (IOException e) {
                    // An IOException from opening or reading the asset leaves unchecked, so a
                    // missing file ends the click with an exception instead of a dialog.
                    throw sneakyThrow(e);
                }
            default:
                SettingsActivity.AboutFragment mainNavigator = this.fragment;
                try {
                    // Needs an installed app that handles ACTION_VIEW for the link; without one,
                    // an error dialog replaces the browser.
                    mainNavigator.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://sample-viewer.example/")));
                    return true;
                } catch (ActivityNotFoundException unused) {
                    ArSessionHelper.showErrorDialog(mainNavigator.requireActivity(), "Не удалось открыть ссылку", "Не найдено приложение для открытия сайта.");
                    return true;
                }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast never fails, so the exception leaves unchanged; the RuntimeException
        // return type only lets callers write throw to end a branch.
        throw (T) thrown;
    }
}
