/*
 * Click action for an update sheet's button: it dismisses the dialog, then opens a download page
 * through whatever activity handles a VIEW intent. kind picks the page: 0 opens the product site's
 * download section and any other value opens a store catalog page.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.ar3.InfoSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements Function0 {
    /**
     * Only 0 is tested; every other value takes the default branch.
     */
    public final int kind;
    public final InfoSheetDialog dialog;
    public final UpdateNotifier host;

    public ActionClickListener(InfoSheetDialog dialog, UpdateNotifier host, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                InfoSheetDialog dialog = this.dialog;
                UpdateNotifier host = this.host;
                dialog.dismiss();
                try {
                    host.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://product-site.example/#download")));
                } catch (ActivityNotFoundException unused) {
                    host.openLink("Откройте сайт в браузере", "https://product-site.example/#download");
                }
                // Returns Unit, as Function0 requires; the result carries no information.
                return Unit.INSTANCE;
            }
            default: {
                InfoSheetDialog dialog = this.dialog;
                UpdateNotifier host = this.host;
                dialog.dismiss();
                try {
                    host.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.rustore.ru/catalog/app/com.example.bim_inspector")));
                } catch (ActivityNotFoundException unused) {
                    host.openLink("Откройте сайт в браузере", "https://www.rustore.ru/catalog/app/com.example.bim_inspector");
                }
                return Unit.INSTANCE;
            }
        }
    }

}
