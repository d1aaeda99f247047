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
}
