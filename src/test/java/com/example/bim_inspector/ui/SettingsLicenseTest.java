package com.example.bim_inspector.ui;

import static app.license.LicenseServerStandIn.idleUntil;
import static app.license.LicenseServerStandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.preference.Preference;

import app.ar3.InfoSheetDialog;
import app.license.KeyStorage;
import app.license.LicenseManager;
import app.license.LicenseServerStandIn;
import app.license.LicenseState;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsLicenseTest {
    private LicenseServerStandIn server;
    private SettingsActivity.SettingsFragment fragment;
    /** What went uncaught on the main thread: on a device the app dies of it. */
    private Throwable crash;

    @Before
    public void setUp() throws Exception {
        server = new LicenseServerStandIn(RuntimeEnvironment.getApplication());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        idleUntil(() -> true);
    }

    @After
    public void tearDown() {
        Thread.currentThread().setUncaughtExceptionHandler(null);
        server.close();
    }

    private String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void activatingAKeyIsRefusedByTheServerWithItsMessage() throws Exception {
        Preference activate = fragment.findPreference("license_activate");
        activate.performClick();
        InfoSheetDialog sheet = (InfoSheetDialog) ShadowDialog.getLatestDialog();
        android.widget.EditText key = findEditText(sheet.getWindow().getDecorView());
        key.setText("bim1-0123abcd-0123abcd-0123abcd-0123abcd");
        sheet.actionButton.performClick();
        idleUntil(() -> latestDialogText().contains(LicenseServerStandIn.MESSAGE));

        assertEquals(Arrays.asList("challenge", "activate"), server.actions);
        assertTrue(latestDialogText(), latestDialogText().contains(LicenseServerStandIn.MESSAGE));
        assertFalse(new LicenseManager(RuntimeEnvironment.getApplication()).hasStoredKey());
        assertFalse(new LicenseManager(RuntimeEnvironment.getApplication()).getLicenseStatus().getHasProAccess());
    }

    @Test
    public void proSwitchesAreLockedAndOfferProInsteadOfToggling() {
        ProSwitchPreference depth = fragment.findPreference("depth_api_enabled");
        boolean before = depth.isChecked();
        depth.performClick();
        idleUntil0();
        assertEquals(before, depth.isChecked());
        assertTrue(latestDialogText(), latestDialogText().contains("PRO"));
    }

    @Test
    public void refreshAndReleaseNeedAStoredKeySoNothingIsSent() throws Exception {
        Preference refresh = fragment.findPreference("license_refresh");
        Preference release = fragment.findPreference("license_deactivate");
        assertFalse(refresh.isEnabled());
        assertFalse(release.isEnabled());
        // Renewal (J80) is offered only on a paid plan near its end.
        assertFalse(fragment.findPreference("license_renew").isVisible());
        refresh.performClick();
        release.performClick();
        settle();

        assertTrue(server.actions.toString(), server.actions.isEmpty());
        assertEquals("Вставьте ключ, полученный после оплаты", fragment.findPreference("license_activate").getSummary().toString());
        assertEquals("free", new LicenseManager(RuntimeEnvironment.getApplication()).getLicenseStatus().plan);
    }

    /**
     * Stores a key string (the stand-in refuses it) and opens Settings again: the screen's forced
     * refresh (J74) is refused, its notice stored, and the screen stays.
     */
    private SettingsActivity openWithStoredKey() throws Exception {
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash = e);
        new KeyStorage(RuntimeEnvironment.getApplication(), false).write("BIM1-0123ABCD-0123ABCD-0123ABCD-0123ABCD");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        idleUntil(() -> LicenseServerStandIn.MESSAGE.equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("bim_license", 0).getString("notice", "")));
        return activity;
    }

    /** What the licence status reads on a paid plan ending in ten days. */
    @Implements(LicenseManager.class)
    public static class PaidPlan {
        @Implementation
        protected LicenseState getLicenseStatus() {
            return new LicenseState("professional", System.currentTimeMillis() / 1000 + 10 * 86400, 0L, true, "", 0L);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refreshWithAStoredKeyShowsTheRefusal() throws Exception {
        SettingsActivity activity = openWithStoredKey();
        fragment.findPreference("license_refresh").performClick();
        idleUntil(() -> latestDialogText().contains(LicenseServerStandIn.MESSAGE));

        assertTrue(latestDialogText(), latestDialogText().contains(LicenseServerStandIn.MESSAGE));
        assertNull(crash);
        assertFalse(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void releaseRunsOffTheMainThreadAndShowsTheRefusal() throws Exception {
        SettingsActivity activity = openWithStoredKey();
        fragment.findPreference("license_deactivate").performClick();
        clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Освободить");
        // The click returns while the request runs elsewhere.
        assertEquals("Связываемся с сервером…", fragment.findPreference("license_status").getSummary().toString());
        idleUntil(() -> latestDialogText().contains(LicenseServerStandIn.MESSAGE));

        assertTrue(latestDialogText(), latestDialogText().contains(LicenseServerStandIn.MESSAGE));
        assertTrue(new LicenseManager(RuntimeEnvironment.getApplication()).hasStoredKey());
        assertNull(crash);
        assertFalse(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PaidPlan.class)
    public void renewalShowsTheRefusalAndClosesItsSheet() throws Exception {
        SettingsActivity activity = openWithStoredKey();
        fragment.findPreference("license_renew").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The sheet is up while the link is fetched elsewhere.
        assertTrue(latestDialogText(), latestDialogText().contains("Получаем ссылку продления…"));
        idleUntil(() -> latestDialogText().contains(LicenseServerStandIn.MESSAGE));

        assertTrue(latestDialogText(), latestDialogText().contains(LicenseServerStandIn.MESSAGE));
        assertFalse(progress.isShowing());
        assertNull(crash);
        assertFalse(activity.isFinishing());
    }

    private static void idleUntil0() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets background work of a click finish and come back to the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            idleUntil0();
            Thread.sleep(20);
        }
    }

    private static boolean clickButton(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickButton(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static android.widget.EditText findEditText(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
