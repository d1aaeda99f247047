package app.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.l0_2;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import java.util.concurrent.CancellationException;

import app.ar3.InfoSheetDialog;
import app.ar3.ModelAxisDialogs;
import app.license.LicenseManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Buttons of the "Лицензия скоро закончится" reminder. Kind 0 "Продлить" asks the licence server for
 * the renewal link and opens it in the browser. Kind 1 "Выбрать тариф" opens the tariffs page.
 */
public final class ReminderAction implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ReminderAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        if (kind != 0) {
            ModelAxisDialogs.openTariffs(activity);
            return;
        }
        InfoSheetDialog progress = new InfoSheetDialog(activity, "Продление лицензии", R.drawable.ic_inspector_info);
        progress.addText("Получаем ссылку продления…");
        progress.show();
        // runRenewLicense dismisses the sheet when it ends, whether it opened the page, failed
        // (it then shows the error) or was cancelled.
        Job job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT,
                (scope, continuation) -> new l0_2().runRenewLicense(new LicenseManager(activity), activity, progress, continuation));
        // Closing the sheet stops waiting for the link.
        progress.setOnCancelListener(d -> job.cancel((CancellationException) null));
    }
}
