/*
 * Turns clicks on settings preferences into actions. Each instance holds a settings fragment and
 * an action number, and onPreferenceClick switches on that number to open a web page or an
 * activity, build an InfoSheetDialog, swap in the about screen, or start licence work. The sheet
 * branches all follow one order: create the sheet with the activity, a title and an icon, add
 * text, rows and buttons, then call show(). The licence-key branch builds its form in
 * showLicenseKeyDialog. The licence-check branch hands a RefreshRequest to the fragment's
 * startLicenseSync, which calls it as a suspend function.
 */
package app.ar3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.ifc.DialogDismissAction;
import app.viewer.DragCommand;
import app.viewer.MappingFunction;
import scene.InitTask;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.l0_2;
import app.license.LicenseManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import java.util.concurrent.CancellationException;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.QRCodeGeneratorActivity;
import com.example.bim_inspector.ui.SettingsActivity;
import com.example.bim_inspector.ui.SettingsActivity.AboutFragment;
import com.example.bim_inspector.ui.SettingsActivity.SettingsFragment;
import com.example.bim_inspector.ui.ValueCollectContinuationKt;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

// Click handler shared by the settings preferences; the action number selects what a click does.
public final class PreferenceActionListener implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    /**
     * Picks the branch in onPreferenceClick. Values 0 to 6 and 9 have their own cases, and every
     * other value falls to the default depth-information sheet.
     */
    public final int action;
    /**
     * Every branch reaches the screen through this fragment's requireActivity or requireContext.
     * Those calls throw IllegalStateException when the fragment is detached, so a click must only
     * arrive while it is attached.
     */
    public final SettingsFragment fragment;

    /**
     * Only stores both values. Nothing runs until the preference reports a click or a change.
     */
    public PreferenceActionListener(SettingsFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    /**
     * Each case returns true, so the Preference treats the click as handled and skips its own
     * fragment or intent handling. Only case 6 checks current state before acting. The other cases
     * do their work on every click, so repeated taps can open repeated sheets or activities.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Copied into a local so each case can use the short name.
        SettingsFragment f = fragment;
        switch (action) {
            case 0: // open license page
                try {
                    // ACTION_VIEW with an https Uri goes to whatever app handles web links.
                    // startActivity throws ActivityNotFoundException when no such app is
                    // installed.
                    f.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://vendor.example/license/?from=android")));
                } catch (ActivityNotFoundException e) {
                    // The exception stops here, so a device with no browser does not crash, and
                    // the case still returns true.
                    f.requireContext();
                }
                return true;
            case 1: // activate license key
                // The whole key form, with its optional second field, is built in the static
                // helper below.
                showLicenseKeyDialog(f);
                return true;
            case 2: { // license check
                // RefreshRequest keeps no fields, so a fresh instance per click shares nothing
                // with earlier checks.
                RefreshRequest done = new RefreshRequest();
                // The cast is needed because the parameter is a Kotlin function type. The request
                // object is what startLicenseSync runs against a LicenseManager, and a failure
                // from it reaches onError, as RefreshRequest's comment describes.
                f.startLicenseSync("\u041b\u0438\u0446\u0435\u043d\u0437\u0438\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u0430",
                        (kotlin.jvm.functions.Function0) new InitTask(1), new MappingFunction(13), done);
                return true;
            }
            case 3: { // confirm release
                // The sheet is built from the host activity, not the fragment, so it attaches to
                // the activity window.
                InfoSheetDialog d = new InfoSheetDialog(f.requireActivity(),
                        "\u041e\u0441\u0432\u043e\u0431\u043e\u0434\u0438\u0442\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e?",
                        R.drawable.ic_inspector_info);
                d.addText("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043f\u0435\u0440\u0435\u0439\u0434\u0451\u0442 \u043d\u0430 \u0431\u0430\u0437\u043e\u0432\u044b\u0439 \u0442\u0430\u0440\u0438\u0444. \u0424\u0430\u0439\u043b\u044b \u043c\u043e\u0434\u0435\u043b\u0435\u0439 \u043e\u0441\u0442\u0430\u043d\u0443\u0442\u0441\u044f \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435. \u0414\u043b\u044f \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u0438\u044f \u043c\u0435\u0441\u0442\u0430 \u043d\u0443\u0436\u0435\u043d \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442.");
                // The button's command is built with both the sheet and the fragment, so whatever
                // it does can reach either one. The trailing int is passed through to addButton as
                // given.
                InfoSheetDialog.addButton(d, "\u041e\u0441\u0432\u043e\u0431\u043e\u0434\u0438\u0442\u044c",
                        new DragCommand(d, 18, f), 2);
                // Like every other part, this is added before show(), so the sheet is complete
                // when it appears.
                d.showStatus("\u041e\u0442\u043c\u0435\u043d\u0430");
                d.show();
                return true;
            }
            case 4: // QR generator
                // An explicit Intent names the target class directly, so no chooser or link
                // resolution takes place.
                f.startActivity(new Intent(f.requireContext(), QRCodeGeneratorActivity.class));
                return true;
            case 5: { // QR positioning guide
                // The long guide text is passed as one concatenated literal. The Java compiler
                // joins constant strings, so it costs nothing at run time.
                InfoSheetDialog d = new InfoSheetDialog(f.requireActivity(),
                        "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u043c\u043e\u0434\u0435\u043b\u0438 \u043f\u043e QR",
                        R.drawable.ic_inspector_qr);
                d.addText("QR-\u043c\u0430\u0440\u043a\u0435\u0440\u044b \u0441\u0432\u044f\u0437\u044b\u0432\u0430\u044e\u0442 \u0442\u043e\u0447\u043a\u0438 \u043c\u043e\u0434\u0435\u043b\u0438 \u0441 \u0442\u0435\u043c\u0438 \u0436\u0435 \u0442\u043e\u0447\u043a\u0430\u043c\u0438 \u043d\u0430 \u043e\u0431\u044a\u0435\u043a\u0442\u0435.\n\n"
                        + "1. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043c\u0438\u043d\u0438\u043c\u0443\u043c \u0434\u0432\u0435 \u0445\u0430\u0440\u0430\u043a\u0442\u0435\u0440\u043d\u044b\u0435 \u0442\u043e\u0447\u043a\u0438 \u043c\u043e\u0434\u0435\u043b\u0438. "
                        + "\u0412\u043e\u0437\u044c\u043c\u0438\u0442\u0435 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b CAD \u0438\u0437 2D \u0432 \u043c\u0435\u0442\u0440\u0430\u0445: "
                        + "X \u0432\u043f\u0440\u0430\u0432\u043e, Y \u0432\u0432\u0435\u0440\u0445 \u043f\u043e \u043f\u043b\u0430\u043d\u0443, Z \u2014 \u0432\u044b\u0441\u043e\u0442\u0430. "
                        + "\u041d\u0430\u0447\u0430\u043b\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442\u0441\u044f. "
                        + "\u0415\u0441\u043b\u0438 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b "
                        + "\u0432 \u0433\u0435\u043e\u0434\u0435\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u0435, "
                        + "\u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0441\u043e\u043f\u043e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 X \u0438 Y \u0441 CAD. "
                        + "\u041e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f "
                        + "\u0432\u0432\u043e\u0434\u0438\u0442\u0435 \u0441\u043e \u0437\u043d\u0430\u043a\u043e\u043c \u043c\u0438\u043d\u0443\u0441.\n\n"
                        + "2. \u0412 \u0433\u0435\u043d\u0435\u0440\u0430\u0442\u043e\u0440\u0435 \u0441\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u0434\u0432\u0430 \u043c\u0430\u0440\u043a\u0435\u0440\u0430 \u0441 "
                        + "\u0440\u0430\u0437\u043d\u044b\u043c\u0438 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f\u043c\u0438. "
                        + "\u041a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u043a\u0430\u0436\u0434\u043e\u0433\u043e "
                        + "\u043e\u0442\u043d\u043e\u0441\u044f\u0442\u0441\u044f \u043a \u0446\u0435\u043d\u0442\u0440\u0443 QR-\u043a\u043e\u0434\u0430. "
                        + "\u0420\u0430\u0441\u043f\u0435\u0447\u0430\u0442\u0430\u0439\u0442\u0435 \u0431\u0435\u0437 \u043e\u0431\u0440\u0435\u0437\u043a\u0438 "
                        + "\u0431\u0435\u043b\u043e\u0439 \u0440\u0430\u043c\u043a\u0438 \u0438 \u0440\u0430\u0437\u043c\u0435\u0441\u0442\u0438\u0442\u0435 "
                        + "\u0446\u0435\u043d\u0442\u0440\u044b \u043d\u0430 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u044e\u0449\u0438\u0445 "
                        + "\u0442\u043e\u0447\u043a\u0430\u0445 \u043e\u0431\u044a\u0435\u043a\u0442\u0430.\n\n"
                        + "3. \u0412 AR \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0441\u043a\u0430\u043d\u0435\u0440 \u0438 "
                        + "\u043f\u043e\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u043d\u043e \u0441\u0447\u0438\u0442\u0430\u0439\u0442\u0435 "
                        + "\u043e\u0431\u0430 \u043c\u0430\u0440\u043a\u0435\u0440\u0430. "
                        + "\u041c\u043e\u0434\u0435\u043b\u044c \u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u0442\u0441\u044f \u0441 "
                        + "\u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u043c\u0438 \u0442\u043e\u0447\u043a\u0430\u043c\u0438. "
                        + "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 "
                        + "\u043f\u043e \u0434\u0440\u0443\u0433\u0438\u043c \u0443\u0433\u043b\u0430\u043c \u0438 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u044f\u043c.\n\n"
                        + "\u0414\u043b\u044f \u043d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e 2\u20133 \u043c "
                        + "\u043c\u0435\u0436\u0434\u0443 \u043e\u043f\u043e\u0440\u043d\u044b\u043c\u0438 QR. "
                        + "\u0414\u043b\u044f \u043a\u0440\u0443\u043f\u043d\u043e\u0433\u043e \u0437\u0434\u0430\u043d\u0438\u044f "
                        + "\u0438\u043b\u0438 \u0441\u043e\u043e\u0440\u0443\u0436\u0435\u043d\u0438\u044f \u043e\u043a\u043e\u043b\u043e "
                        + "100 \u043c \u2014 \u043e\u0442 10 \u043c; \u0436\u0435\u043b\u0430\u0442\u0435\u043b\u044c\u043d\u043e "
                        + "3\u20134 \u043c\u0435\u0442\u043a\u0438, \u043d\u043e \u0437\u0430\u0441\u0435\u0447\u043a\u0430 "
                        + "\u043f\u043e \u0434\u0432\u0443\u043c \u043e\u0441\u0442\u0430\u0451\u0442\u0441\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0439. "
                        + "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0436\u0435\u0442 "
                        + "\u043c\u0438\u043d\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0431\u0430\u0437\u0438\u0441 "
                        + "\u043f\u043e \u0433\u0430\u0431\u0430\u0440\u0438\u0442\u0430\u043c \u043c\u043e\u0434\u0435\u043b\u0438.\n\n"
                        + "\u0415\u0441\u043b\u0438 \u0432\u044b\u0441\u043e\u0442\u044b \u043d\u0435 \u0437\u0430\u0434\u0430\u043d\u044b, "
                        + "\u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u00ab\u041d\u0435 \u0443\u0447\u0438\u0442\u044b\u0432\u0430\u0442\u044c "
                        + "\u0432\u044b\u0441\u043e\u0442\u0443\u00bb. "
                        + "\u041f\u0440\u0438 \u043d\u0443\u043b\u0435\u0432\u044b\u0445 "
                        + "\u0438\u043b\u0438 \u043d\u0435\u0441\u043e\u0433\u043b\u0430\u0441\u043e\u0432\u0430\u043d\u043d\u044b\u0445 Z "
                        + "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 "
                        + "\u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442 \u0442\u0435\u043a\u0443\u0449\u0443\u044e \u0432\u044b\u0441\u043e\u0442\u0443 "
                        + "\u0438 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442 "
                        + "\u043f\u043e\u0434\u0441\u0442\u0440\u043e\u0439\u043a\u0443.\n\n"
                        + "\u041f\u043e\u0441\u043b\u0435 \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0438 \u043c\u043e\u0436\u043d\u043e "
                        + "\u0441\u043d\u043e\u0432\u0430 "
                        + "\u043e\u0442\u043a\u0440\u044b\u0442\u044c QR \u0438 "
                        + "\u0434\u043e\u0441\u043d\u0438\u043c\u0430\u0442\u044c \u043c\u0435\u0442\u043a\u0438 \u043f\u043e \u043f\u0443\u0442\u0438. "
                        + "\u041f\u043e\u0441\u043b\u0435 \u0440\u0443\u0447\u043d\u043e\u0433\u043e \u0440\u0430\u0437\u043c\u0435\u0449\u0435\u043d\u0438\u044f "
                        + "\u0438\u043b\u0438 QR-\u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0438 "
                        + "\u0441\u043d\u0438\u043c\u0438\u0442\u0435 \u00ab\u041d\u0435 "
                        + "\u0443\u0447\u0438\u0442\u044b\u0432\u0430\u0442\u044c \u0432\u044b\u0441\u043e\u0442\u0443\u00bb "
                        + "\u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 "
                        + "\u00ab\u0423\u0447\u0438\u0442\u044b\u0432\u0430\u0442\u044c "
                        + "\u0442\u043e\u043b\u044c\u043a\u043e \u0432\u044b\u0441\u043e\u0442\u0443\u00bb. "
                        + "\u0421\u0447\u0438\u0442\u0430\u0439\u0442\u0435 \u043e\u0434\u0438\u043d "
                        + "\u0438\u043b\u0438 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e QR "
                        + "\u0441 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u043c Z, "
                        + "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 "
                        + "\u043a\u0430\u0436\u0434\u044b\u0439 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 "
                        + "\u00ab\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c "
                        + "\u0432\u044b\u0441\u043e\u0442\u0443\u00bb. "
                        + "X/Y, \u043f\u043e\u0432\u043e\u0440\u043e\u0442 \u0438 "
                        + "\u043c\u0430\u0441\u0448\u0442\u0430\u0431 "
                        + "\u043d\u0435 \u043c\u0435\u043d\u044f\u044e\u0442\u0441\u044f. "
                        + "\u041d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0432\u044b\u0441\u043e\u0442 "
                        + "\u0443\u0441\u0440\u0435\u0434\u043d\u044f\u044e\u0442\u0441\u044f; "
                        + "\u043f\u0440\u0438 \u0431\u043e\u043b\u044c\u0448\u043e\u0439 "
                        + "\u043d\u0435\u0432\u044f\u0437\u043a\u0435 \u043f\u043e\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0442\u043a\u043b\u043e\u043d\u044f\u0435\u0442\u0441\u044f. "
                        + "\u0414\u043b\u044f \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u043e\u0433\u043e "
                        + "\u0432\u044b\u0441\u043e\u0442\u043d\u043e\u0433\u043e "
                        + "\u0440\u0435\u0436\u0438\u043c\u0430 Z = 0 \u0434\u043e\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f.\n\n"
                        + "\u041f\u0440\u043e\u0442\u0438\u0440\u0430\u0439\u0442\u0435 "
                        + "\u043e\u0431\u044a\u0435\u043a\u0442\u0438\u0432, "
                        + "\u043e\u0431\u0435\u0441\u043f\u0435\u0447\u044c\u0442\u0435 "
                        + "\u0440\u043e\u0432\u043d\u043e\u0435 "
                        + "\u043e\u0441\u0432\u0435\u0449\u0435\u043d\u0438\u0435, "
                        + "\u0438\u0437\u0431\u0435\u0433\u0430\u0439\u0442\u0435 "
                        + "\u0431\u043b\u0438\u043a\u043e\u0432 "
                        + "\u0438 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f "
                        + "\u043c\u0430\u0440\u043a\u0435\u0440\u043e\u0432.\n\n"
                        + "QR-\u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 "
                        + "\u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442 "
                        + "\u043c\u0430\u0441\u0448\u0442\u0430\u0431 1:1 \u0438 "
                        + "\u043d\u0435 \u0438\u0441\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 "
                        + "\u043e\u0448\u0438\u0431\u043e\u0447\u043d\u044b\u0435 \u0435\u0434\u0438\u043d\u0438\u0446\u044b "
                        + "\u0438\u0441\u0445\u043e\u0434\u043d\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438. "
                        + "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 "
                        + "\u0437\u0430\u0432\u0438\u0441\u0438\u0442 \u043e\u0442 "
                        + "\u0442\u043e\u0447\u043d\u043e\u0441\u0442\u0438 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442, "
                        + "\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 "
                        + "\u043c\u0430\u0440\u043a\u0435\u0440\u043e\u0432 "
                        + "\u0438 "
                        + "\u043e\u0442\u0441\u043b\u0435\u0436\u0438\u0432\u0430\u043d\u0438\u044f "
                        + "\u043a\u0430\u043c\u0435\u0440\u044b.");
                // The row is created after the text so that, once added, it sits below the guide.
                // Its click runs SettingsAction with action 0.
                LinearLayout guide = d.createClickableRow("Руководство",
                        "Подробная инструкция на сайте",
                        new SettingsAction(f, 0));
                // createClickableRow only builds the row. It appears on the sheet only after it is
                // added to contentLayout here.
                d.contentLayout.addView(guide);
                // The dismiss action receives the sheet it closes. The numbers 7 and 6 are handed
                // through unchanged.
                InfoSheetDialog.addButton(d, "Понятно", new DialogDismissAction(d, 7), 6);
                d.show();
                return true;
            }
            case 6: {
                // The cast assumes the fragment is hosted by SettingsActivity. Any other host
                // throws ClassCastException before anything changes.
                SettingsActivity host = (SettingsActivity) f.requireActivity();
                FragmentManager fm = host.getSupportFragmentManager();
                // findFragmentById returns whatever currently fills the container. If the about
                // screen is already there, nothing is committed, so repeated taps never stack
                // copies of it on the back stack.
                if (!(fm.findFragmentById(R.id.settings_container)
                        instanceof AboutFragment)) {
                    FragmentTransaction tx = fm.beginTransaction();
                    // Replace removes the settings fragment from the container instead of layering
                    // the new one over it. No tag is given, so later lookups go by container id,
                    // as the check above does.
                    tx.replace(R.id.settings_container,
                            new AboutFragment(), null);
                    // Recording the replace under "about" lets the back button undo it and bring
                    // the settings list back.
                    tx.addToBackStack("about");
                    // commit() only schedules the transaction, so the screen changes after this
                    // method returns. It throws IllegalStateException if called after the activity
                    // has saved its state.
                    tx.commit();
                }
                return true;
            }
            case 9: { // renew license: fetch the renewal link, then open it in the browser
                // This sheet serves as the progress indicator. The coroutine launched below
                // receives it and closes it itself.
                InfoSheetDialog progress = new InfoSheetDialog(f.requireActivity(), "Продление лицензии", R.drawable.ic_inspector_info);
                progress.addText("Получаем ссылку продления…");
                // The sheet is already on screen before the coroutine is launched, so the wait for
                // the link is visible from the first frame.
                progress.show();
                // runRenewLicense dismisses the sheet when it ends, whether it opened the page,
                // failed (it then shows the error) or was cancelled.
                Job job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(f.requireActivity()), EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT,
                        (scope, continuation) -> new l0_2().runRenewLicense(new LicenseManager(f.requireContext()), f.requireActivity(), progress, continuation));
                // Closing the sheet stops waiting for the link.
                progress.setOnCancelListener(dialog -> job.cancel((CancellationException) null));
                // The handler returns at once without waiting for the link. The coroutine belongs
                // to the activity's lifecycleScope, so it is cancelled when that activity is
                // destroyed, even if the sheet was never closed.
                return true;
            }
            // Covers every action number without its own case, including 7, 8 and 10, which are
            // also used as change listeners.
            default: {
                // depth and occlusion info
                InfoSheetDialog d = new InfoSheetDialog(f.requireActivity(),
                        "\u0413\u043b\u0443\u0431\u0438\u043d\u0430 \u0438 \u043f\u0435\u0440\u0435\u043a\u0440\u044b\u0442\u0438\u0435",
                        R.drawable.ic_inspector_info);
                // As in the other sheets, the text is added first, so the button below appears
                // after it.
                d.addText("Depth API \u043e\u0446\u0435\u043d\u0438\u0432\u0430\u0435\u0442 \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u044f "
                        + "\u0434\u043e \u0440\u0435\u0430\u043b\u044c\u043d\u044b\u0445 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u0435\u0439. "
                        + "\u041f\u043e\u043b, \u0441\u0442\u0435\u043d\u044b \u0438 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u044b "
                        + "\u043f\u0435\u0440\u0435\u0434 \u043c\u043e\u0434\u0435\u043b\u044c\u044e "
                        + "\u043c\u043e\u0433\u0443\u0442 \u043f\u0435\u0440\u0435\u043a\u0440\u044b\u0432\u0430\u0442\u044c "
                        + "\u0435\u0451 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435.\n\n"
                        + "\u0424\u0443\u043d\u043a\u0446\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0432 PRO "
                        + "\u0438 \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e "
                        + "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0430. \u0417\u0434\u0435\u0441\u044c "
                        + "\u0437\u0430\u0434\u0430\u0451\u0442\u0441\u044f \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 "
                        + "\u0434\u043b\u044f \u043d\u043e\u0432\u044b\u0445 \u0441\u0435\u0441\u0441\u0438\u0439. "
                        + "\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 AR "
                        + "\u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0442 \u0442\u043e\u043b\u044c\u043a\u043e "
                        + "\u0434\u043e \u0432\u044b\u0445\u043e\u0434\u0430 \u0438\u0437 \u0441\u0435\u0441\u0441\u0438\u0438.\n\n"
                        + "\u041f\u043e\u0441\u043b\u0435 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f "
                        + "\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u043e \u043f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u0435 "
                        + "\u043a\u0430\u043c\u0435\u0440\u0443, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 "
                        + "\u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e \u0434\u0430\u043d\u043d\u044b\u0435 "
                        + "\u043e\u0431 \u043e\u043a\u0440\u0443\u0436\u0430\u044e\u0449\u0438\u0445 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u044f\u0445. "
                        + "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430 \u0437\u0430\u0432\u0438\u0441\u0438\u0442 \u043e\u0442 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430. "
                        + "\u0421\u0442\u0435\u043a\u043b\u043e, \u0431\u043b\u0438\u043a\u0438, \u043e\u0434\u043d\u043e\u0442\u043e\u043d\u043d\u044b\u0435 "
                        + "\u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u0438 \u0438 \u043f\u043b\u043e\u0445\u043e\u0435 "
                        + "\u043e\u0441\u0432\u0435\u0449\u0435\u043d\u0438\u0435 \u0441\u043d\u0438\u0436\u0430\u044e\u0442 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u0433\u043b\u0443\u0431\u0438\u043d\u044b.\n\n"
                        + "\u041f\u0440\u0438 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 "
                        + "\u043c\u043e\u0434\u0435\u043b\u044c \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u0442\u0441\u044f "
                        + "\u043f\u043e\u0432\u0435\u0440\u0445 \u043a\u0430\u043c\u0435\u0440\u044b "
                        + "\u0431\u0435\u0437 \u043f\u0435\u0440\u0435\u043a\u0440\u044b\u0442\u0438\u044f "
                        + "\u0440\u0435\u0430\u043b\u044c\u043d\u044b\u043c\u0438 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u0430\u043c\u0438. "
                        + "\u041f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043c\u043e\u0434\u0435\u043b\u0438 "
                        + "\u0438 QR-\u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 "
                        + "\u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442\u0441\u044f.");
                // Only a dismiss button is added. This sheet changes no setting and only explains
                // one.
                InfoSheetDialog.addButton(d, "Понятно",
                        new DialogDismissAction(d, 8), 6);
                // All content is in place before show().
                d.show();
                return true;
            }
        }
    }

    /**
     * Actions 7, 8 and 10 are also registered as change listeners (depth_api_enabled,
     * occluded_parts_visible, model_scale); the new value is accepted as it is.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false would make the Preference reject the new value and skip saving it.
        // Returning true lets every change through to storage unchanged.
        return true;
    }

    /**
     * Builds the activation sheet in display order. It holds the key field, a collapsed section
     * for a second identifier with the row that controls it, an activation button and a status
     * line, and then it is shown. Nothing is read from the fields here. The activation button's
     * ActionTask receives both fields, the section and the sheet, and reads them when pressed.
     */
    private static void showLicenseKeyDialog(SettingsFragment f) {
        InfoSheetDialog d = new InfoSheetDialog(f.requireActivity(),
                "\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044e",
                R.drawable.ic_inspector_info);
        // The explanation comes first, so it sits above the key field.
        d.addText("\u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u043a\u043b\u044e\u0447 \u0441 \u0441\u0430\u0439\u0442\u0430 \u0438\u043b\u0438 \u0438\u0437 \u043f\u0438\u0441\u044c\u043c\u0430. "
                + "\u0414\u043b\u044f \u043f\u0435\u0440\u0432\u043e\u0439 "
                + "\u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u0438 \u043d\u0443\u0436\u0435\u043d \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442.");
        // addInputField returns the field it created, and that reference is later handed to
        // ActionTask. CAP_CHARACTERS makes the keyboard start in upper case, NO_SUGGESTIONS turns
        // off word prediction, and the empty last argument leaves the field blank at first.
        TextInputEditText keyInput = d.addInputField(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "\u041a\u043b\u044e\u0447 BIM1-\u2026", "");

        // Hidden section for the corporate identifier, shown from the row below
        LinearLayout corpSection = d.createColumn();
        // GONE, not INVISIBLE, so the section takes no space in the sheet until something makes it
        // visible.
        corpSection.setVisibility(View.GONE);
        // Created in code with no attribute set, so it starts with the theme's default look, which
        // the next lines adjust.
        TextInputEditText idInput = new TextInputEditText(f.requireContext(), null);
        // Removing the field's own background leaves only the outlined box of the TextInputLayout
        // below as the visible border.
        idInput.setBackground(null);
        // The same padding value on all four sides keeps the text evenly inset inside the outline.
        idInput.setPadding(d.dp(16), d.dp(16), d.dp(16), d.dp(16));
        // Single-line mode keeps Enter from inserting line breaks into the identifier.
        idInput.setSingleLine(true);
        // Uses the same flags as the key field, so both entries behave alike on the keyboard.
        idInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // setImportantForAutofill exists only from API 26. The guard stops older releases from
        // reaching a method they lack, and on newer ones autofill services are told to skip this
        // field.
        if (Build.VERSION.SDK_INT >= 26) {
            idInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // The note is added to the section before the input wrapper, so it appears above the field
        // and hides along with it.
        corpSection.addView(d.createTextView(
                "\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 "
                + "\u043f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0439 "
                + "\u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 "
                + "\u0443 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u043e\u0440\u0430 "
                + "\u043a\u043e\u043c\u043f\u0430\u043d\u0438\u0438. \u041e\u0434\u0438\u043d "
                + "\u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 "
                + "\u2014 \u043e\u0434\u043d\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e "
                + "\u0438 \u043e\u0434\u0438\u043d \u043f\u0435\u0440\u0435\u043d\u043e\u0441.",
                13.0f, false));
        // Wraps idInput to supply the floating hint and the outline that the bare field no longer
        // draws.
        TextInputLayout idWrapper = new TextInputLayout(f.requireContext(), null);
        idWrapper.setHint("\u0418\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 BIMC-\u2026");
        // Mode 2 is BOX_BACKGROUND_OUTLINE in the Material TextInputLayout, which draws a stroked
        // box instead of a filled one.
        idWrapper.setBoxBackgroundMode(2);
        // All four corners get the same radius, so the order of the four arguments does not change
        // the result.
        idWrapper.setBoxCornerRadii(d.dp(14), d.dp(14), d.dp(14), d.dp(14));
        // TextInputLayout takes an EditText child through addView and uses it as its input field.
        // MATCH_PARENT makes the field span the full width of the section.
        idWrapper.addView(idInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The section now holds the note and then the outlined field. It is still GONE at this
        // point.
        corpSection.addView(idWrapper);

        // The row's command is built with the hidden section and the sheet, which are the two
        // objects it can act on.
        LinearLayout corpRow = d.createClickableRow(
                "\u041a\u043e\u0440\u043f\u043e\u0440\u0430\u0442\u0438\u0432\u043d\u0430\u044f "
                + "\u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044f",
                "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0439 "
                + "\u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440",
                new DragCommand(corpSection, 17, d));
        // The row is added before the section, so the section opens directly beneath the row that
        // controls it.
        d.contentLayout.addView(corpRow);
        d.contentLayout.addView(corpSection);

        // This is the only place where both fields and the section are handed on. The final 2 goes
        // to ActionTask unchanged, and 6 goes to addButton.
        InfoSheetDialog.addButton(d, "Активировать",
                new ActionTask(keyInput, f, d, corpSection, idInput, 2), 6);
        // Added after the button, like the status line in the release sheet.
        d.showStatus("Отмена");
        // Shown only once the sheet holds every view, so nothing is added while it is visible.
        d.show();
    }

    /**
     * The licence-check request of action 2 (`suspend (LicenseManager) -> Boolean`): a forced
     * refresh (collectValue). It answers true once the refresh returns; a failure is passed on,
     * so startLicenseSync hands it to onError and shows its message.
     */
    static final class RefreshRequest implements kotlin.jvm.functions.Function2<Object, Object, Object> {
        /**
         * Under the Kotlin suspend calling convention, a `suspend (LicenseManager) -> Boolean` is
         * called as a two-argument function whose second argument is the caller's Continuation. It
         * must either return its value at once or return the COROUTINE_SUSPENDED marker and later
         * resume that continuation.
         */
        @Override
        public Object invoke(Object manager, Object completion) {
            // The second argument is the continuation of the suspended caller, so this unchecked
            // cast matches the convention above.
            final kotlin.coroutines.Continuation<Object> outer = (kotlin.coroutines.Continuation<Object>) completion;
            // The anonymous continuation sits between collectValue and the caller and rewrites
            // whatever collectValue produces before the caller sees it.
            Object result = ValueCollectContinuationKt.collectValue((LicenseManager) manager, new kotlin.coroutines.Continuation<Object>() {
                @Override
                public kotlin.coroutines.CoroutineContext getContext() {
                    // Sharing the caller's context gives the refresh the caller's Job, so
                    // cancelling the caller also cancels the refresh.
                    return outer.getContext();
                }

                // A resumed failure is a kotlin.Result.Failure instance. The refresh ends on IO;
                // the caller goes on through its own dispatcher (the main thread).
                @Override
                public void resumeWith(Object value) {
                    // Any success value is replaced with TRUE, including false or null. For
                    // example, a refresh that resumes with false still makes the caller receive
                    // true, while a resumed Result.Failure is passed through unchanged, so the
                    // caller throws its exception.
                    kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(outer).resumeWith(value instanceof kotlin.Result.Failure ? value : Boolean.TRUE);
                }
            });
            // Returns one of two things. If collectValue suspended, the marker is returned and the
            // answer arrives later through resumeWith above. If it finished at once, its value is
            // dropped and TRUE is returned directly. An exception thrown synchronously by
            // collectValue is not caught here and reaches the caller as thrown.
            return result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Boolean.TRUE;
        }
    }
}
