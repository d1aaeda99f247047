package com.example.bim_inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.license.LicenseServerStandIn.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import app.ar.BimModelStore;
import app.ar3.InfoSheetDialog;
import app.dispatch.DispatchRunnable;
import app.viewer.CallbackDispatcher;
import app.viewer.ValidityCheck;

import com.example.bim_inspector.ui.ARPlacementActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import scene.LocalSceneMap;
import scene.SceneLandmark;
import scene.SceneRoutePlacement;

/** J37, run as J35 runs it once the PRO start gate has passed (that gate: MainLicenseTest). */
@RunWith(RobolectricTestRunner.class)
public class ArSessionChoiceTest {

    /** Without a saved place a new session starts; with one the sheet offers restore (PRO) or a new session. */
    @Test
    public void savedPlaceOffersRestoreBehindTheLicenceOrANewSession() throws Exception {
        MainActivity main = MainScreenHelper.startMain();
        MainScreenHelper.pickFile(main, MainScreenHelper.writeGlb(new File(main.getCacheDir(), "m.glb"), 2f));
        MainScreenHelper.waitFor(() -> MainScreenHelper.glbLoaded(main));
        shadowOf(main).clearNextStartedActivities();
        Intent first = choose(main);
        String key = first.getStringExtra(ARPlacementActivity.EXTRA_SCENE_KEY);
        assertFalse(first.getBooleanExtra(ARPlacementActivity.EXTRA_RESTORE_SCENE, true));

        Random random = new Random(3);
        ArrayList<SceneLandmark> landmarks = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            byte[] descriptor = new byte[32];
            random.nextBytes(descriptor);
            landmarks.add(new SceneLandmark(new float[]{random.nextFloat(), 0f, -random.nextFloat()}, descriptor));
        }
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        assertTrue(new BimModelStore(new File(main.getFilesDir(), "local_ar_scenes")).saveScene(key,
                new LocalSceneMap(1700000000000L, identity, landmarks, new ArrayList<>(), false, false),
                new SceneRoutePlacement(1700000000000L, identity, new ArrayList<>(), false, false),
                new ValidityCheck(main.previewGeneration, 0, main)));

        new DispatchRunnable(main, 26, new CallbackDispatcher(main, 3)).run();
        MainScreenHelper.idle();
        InfoSheetDialog sheet = (InfoSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Восстановить сессию  PRO", sheet.actionButton.getText().toString());
        sheet.actionButton.performClick();
        MainScreenHelper.idle();
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(texts(pro.getWindow().getDecorView()).contains("«Восстановление места»"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        sheet.contentLayout.getChildAt(sheet.contentLayout.getChildCount() - 1).performClick();
        MainScreenHelper.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(key, next.getStringExtra(ARPlacementActivity.EXTRA_SCENE_KEY));
        assertFalse(next.getBooleanExtra(ARPlacementActivity.EXTRA_RESTORE_SCENE, true));
    }

    private static Intent choose(MainActivity main) {
        new DispatchRunnable(main, 26, new CallbackDispatcher(main, 3)).run();
        MainScreenHelper.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ARPlacementActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }
}
