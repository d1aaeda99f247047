package com.example.bim_inspector;

import static app.license.LicenseServerStandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import app.license.LicenseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainLicenseTest {
    private LicenseServerStandIn server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new LicenseServerStandIn(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startAndResumeWithoutAKeyStayFreeAndSendNothing() {
        // J1 (worker scheduling), J2 (refresh on start), J3/J102 (poll) and J104 (refresh and
        // reminder on resume) all need a stored key: nothing reaches the server, no reminder shows.
        assertTrue(server.actions.toString(), server.actions.isEmpty());
        assertEquals("Free", ((TextView) main.findViewById(R.id.license_status)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !texts(dialog.getWindow().getDecorView()).contains("Лицензия скоро закончится"));
    }

    @Test
    public void licenceBadgeOpensTheFreePlanSheet() {
        main.findViewById(R.id.license_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String sheet = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(sheet, sheet.contains("Управление лицензией"));
        assertTrue(sheet, sheet.contains("Выбрать тариф"));
    }
    @Test
    public void arTrialReachesTheServerAndShowsItsRefusal() throws Exception {
        // AR gates this test passes as a device would: a model is open, ARCore is there, the
        // privacy notice was accepted and the camera granted.
        main.getSharedPreferences("app_prefs", 0).edit().putBoolean("is_demo_model", true).commit();
        main.getSharedPreferences("privacy_notices", 0).edit().putBoolean("arcore_notice_v1", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        main.arSupported = true;
        main.findViewById(R.id.btn_place_model).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains("Попробуйте полный AR"));
        clickText(offer.getWindow().getDecorView(), "Начать 4 дня бесплатно");
        LicenseServerStandIn.idleUntil(() -> LicenseServerStandIn.TRIAL_MESSAGE.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(java.util.Arrays.asList("challenge", "trial"), server.actions);
        // The refusal is shown as a toast; the offer stays open, unlocked again.
        assertEquals(LicenseServerStandIn.TRIAL_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertTrue(offer.isShowing());
        assertTrue(main.getSharedPreferences("bim_license", 0).getBoolean("trial_ended", false));
        assertEquals("Free", ((TextView) main.findViewById(R.id.license_status)).getText().toString());
    }

    private static boolean clickText(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
