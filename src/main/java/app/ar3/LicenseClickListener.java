/*
 * Handles clicks on license dialog buttons. Scope 0 hands the host activity to
 * ColorUtils.promptLicense, while any other scope opens the license page through an ACTION_VIEW
 * intent. When no installed app can handle that intent, a dialog with one dismiss button tells the
 * user to open the address in a browser instead.
 */
package app.ar3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class LicenseClickListener implements DialogInterface.OnClickListener {
    public final int scope;
    public final AppCompatActivity context;

    public LicenseClickListener(AppCompatActivity hostActivity, int i) {
        this.scope = i;
        this.context = hostActivity;
    }

    @Override
    public final void onClick(DialogInterface it, int i) {
        String str = "https://vendor.example/license/?from=android";
        AppCompatActivity hostActivity = this.context;
        // Scope 1 and every other non-zero scope run the same code.
        switch (this.scope) {
            case 0:
                ColorUtils.promptLicense(hostActivity);
                break;
            case 1:
                Context context = hostActivity;
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                } catch (ActivityNotFoundException e) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setMessage("Откройте vendor.example/license/ в браузере.");
                    builder.setPositiveButton("Понятно", null);
                    builder.show();
                }
                break;
            default:
                Context context2 = hostActivity;
                try {
                    context2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                } catch (ActivityNotFoundException e) {
                    MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(context2);
                    builder2.setMessage("Откройте vendor.example/license/ в браузере.");
                    builder2.setPositiveButton("Понятно", null);
                    builder2.show();
                }
                break;
        }
    }
}
