package app.update;

import static com.example.bim_inspector.ui.ScreenProbe.click;
import static com.example.bim_inspector.ui.ScreenProbe.clickRow;
import static com.example.bim_inspector.ui.ScreenProbe.idle;
import static com.example.bim_inspector.ui.ScreenProbe.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.SettingsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** The update check (J86 from About, J105 on the main screen, J106 its dialog) against UpdateServer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
// The JDK's own TLS serves HttpsURLConnection here: with Robolectric's Conscrypt provider first,
// the JDK's TLS classes fail to initialise (ECFieldF2m).
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateCheckTest {

    private static final String SITE_APK = "https://product-site.example/wp-content/uploads/downloads/SITEVIEW-PRO-3.5.0.apk";
    private static UpdateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new UpdateServer(Files.createTempFile("android-latest", ".json").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void reset() {
        server.requests.set(0);
        server.hold = null;
    }

    private static void serve(long versionCode, String applicationId, String apkUrl, int minSdk) throws Exception {
        String json = "{\"schemaVersion\":1,\"applicationId\":\"" + applicationId + "\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"3.5.0\",\"minSdk\":" + minSdk + ",\"apkUrl\":\"" + apkUrl + "\",\"sha256\":\""
                + "AB".repeat(32) + "\",\"sizeBytes\":52400000,\"changes\":[\"Быстрее загрузка\",\"Новые слои\"]}";
        Files.write(server.manifest.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void serveNewer() throws Exception {
        serve(30, "com.example.bim_inspector", SITE_APK, 24);
    }

    private static SharedPreferences updatePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_updates", 0);
    }

    /** Runs main-looper work until a showing dialog's text contains expected (the check runs on IO). */
    private static Dialog awaitDialog(String expected) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && text(dialog).contains(expected)) {
                return dialog;
            }
            Thread.sleep(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        throw new AssertionError("no dialog with \"" + expected + "\"; latest: " + (dialog == null ? null : text(dialog)));
    }

    private static SettingsActivity openAbout() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idle();
        clickRow((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container), "about");
        return settings;
    }

    private static void checkFromAbout(SettingsActivity settings) {
        clickRow((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container),
                "check_app_updates");
    }

    // J86 + J106
    @Test
    public void manualCheckShowsTheNewerVersionAndItsDownload() throws Exception {
        serveNewer();
        SettingsActivity settings = openAbout();
        checkFromAbout(settings);
        Dialog dialog = awaitDialog("Новая версия");
        String shown = text(dialog);
        assertTrue(shown, shown.contains("новая 3.5.0 · 52,4 МБ"));
        assertTrue(shown, shown.contains("• Быстрее загрузка\n• Новые слои"));
        assertEquals(30L, updatePrefs().getLong("last_shown_code", 0));
        click(dialog, "Скачать обновление");
        assertEquals("https://product-site.example/#download", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    // J86, the app's "no updates" answer, and a second check on the same screen
    @Test
    public void sameVersionIsCurrentAndNewerAndroidIsRequired() throws Exception {
        serve(28, "com.example.bim_inspector", SITE_APK, 24);
        SettingsActivity settings = openAbout();
        checkFromAbout(settings);
        awaitDialog("Установлена актуальная версия").dismiss();

        serve(30, "com.example.bim_inspector", SITE_APK, 99);
        checkFromAbout(settings);
        awaitDialog("Требуется более новая версия Android");
        assertEquals(2, server.requests.get());
    }

    // Rule: a manifest that breaks one of the app's checks is refused and never cached.
    @Test
    public void manifestBreakingTheRulesIsRefused() throws Exception {
        SettingsActivity settings = openAbout();
        String[][] bad = {
                {"org.example.other", SITE_APK},
                {"com.example.bim_inspector", "http://product-site.example/wp-content/uploads/downloads/SITEVIEW-PRO-3.5.0.apk"},
                {"com.example.bim_inspector", "https://elsewhere.example/wp-content/uploads/downloads/SITEVIEW-PRO-3.5.0.apk"},
                {"com.example.bim_inspector", "https://product-site.example:443/wp-content/uploads/downloads/SITEVIEW-PRO-3.5.0.apk"},
                {"com.example.bim_inspector", "https://product-site.example/wp-content/uploads/downloads/other.apk"},
        };
        for (String[] manifest : bad) {
            serve(30, manifest[0], manifest[1], 24);
            checkFromAbout(settings);
            awaitDialog("Не удалось проверить обновления").dismiss();
        }
        assertEquals(bad.length, server.requests.get());
        assertNull(updatePrefs().getString("release", null));
    }

    // J105 + J106 and the throttle in app_updates
    @Test
    public void mainScreenOffersTheUpdateOnceInThreeDays() throws Exception {
        serveNewer();
        // The answer waits until the window has focus: the app offers updates only to a focused window.
        server.hold = new java.util.concurrent.CountDownLatch(1);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // The window gains focus once shown, as the system reports it to a resumed activity.
        controller.windowFocusChanged(true);
        server.hold.countDown();
        MainActivity main = controller.get();
        awaitView(main, "Доступна версия 3.5.0");
        assertEquals(1, server.requests.get());
        assertEquals(30L, updatePrefs().getLong("last_shown_code", 0));

        findText(main.getWindow().getDecorView(), "Подробнее").performClick();
        idle();
        Dialog dialog = awaitDialog("Новая версия");
        dialog.dismiss();

        // Shown again the same day: the check ends without an offer, and the cached manifest is
        // used without a request.
        UpdateNotifier notifier = (UpdateNotifier) main.arSessionLazy.getValue();
        long shownAt = updatePrefs().getLong("last_shown", 0);
        resumeAndAwaitCheck(controller, notifier);
        assertNull(notifier.prefsHolder);
        assertEquals(shownAt, updatePrefs().getLong("last_shown", 0));

        // Three days later the same version is offered again (the app reads the wall clock, so the
        // stored time is moved back); the notifier holds its new snackbar.
        long threeDaysAgo = System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 60_000;
        updatePrefs().edit().putLong("last_shown", threeDaysAgo).commit();
        resumeAndAwaitCheck(controller, notifier);
        assertNotNull(notifier.prefsHolder);
        assertTrue(updatePrefs().getLong("last_shown", 0) > threeDaysAgo + 60_000);
        assertEquals(1, server.requests.get());
    }

    /** Leaves and re-enters the main screen and waits until its update check has ended. */
    private static void resumeAndAwaitCheck(org.robolectric.android.controller.ActivityController<MainActivity> controller,
            UpdateNotifier notifier) throws InterruptedException {
        controller.pause();
        idle();
        controller.windowFocusChanged(true);
        // The check's cached answer can come back before onResume has handed the coroutine over,
        // and it then goes on inside onResume, where the screen is not resumed yet; holding the
        // checks' lock until resume() has returned makes it come back to the resumed screen.
        assertTrue(UpdateStore.helper.tryLock(null));
        controller.resume();
        UpdateStore.helper.unlock(null);
        for (int i = 0; i < 200 && notifier.scope.isActive(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertFalse(notifier.scope.isActive());
    }

    // Rule: a RuStore install is sent to RuStore and never asks the update server.
    @Test
    public void ruStoreInstallShowsTheRuStoreSheet() throws Exception {
        serveNewer();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "ru.vk.store", "ru.vk.store");
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        settle();
        controller.pause().stop();

        SettingsActivity settings = openAbout();
        checkFromAbout(settings);
        Dialog dialog = awaitDialog("Обновления в RuStore");
        click(dialog, "Открыть RuStore");
        assertEquals("https://www.rustore.ru/catalog/app/com.example.bim_inspector",
                shadowOf(settings).getNextStartedActivity().getDataString());
        assertEquals(0, server.requests.get());
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    private static View awaitView(Activity activity, String label) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            View view = findText(activity.getWindow().getDecorView(), label);
            if (view != null) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no view \"" + label + "\"; requests " + server.requests.get()
                + ", focus " + activity.hasWindowFocus() + ", shown " + updatePrefs().getLong("last_shown_code", 0));
    }

    private static View findText(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
