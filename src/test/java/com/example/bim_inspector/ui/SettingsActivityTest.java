package com.example.bim_inspector.ui;

import static com.example.bim_inspector.ui.ScreenProbe.click;
import static com.example.bim_inspector.ui.ScreenProbe.clickRow;
import static com.example.bim_inspector.ui.ScreenProbe.idle;
import static com.example.bim_inspector.ui.ScreenProbe.latestDialog;
import static com.example.bim_inspector.ui.ScreenProbe.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.example.bim_inspector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings and About screens, opened as the main screen opens them (a plain intent). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsActivityTest {

    private SettingsActivity activity;

    private SettingsActivity.SettingsFragment open() {
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
        idle();
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private SettingsActivity.AboutFragment openAbout() {
        clickRow(open(), "about");
        return (SettingsActivity.AboutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private String nextBrowserUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // J74
    @Test
    public void settingsScreenOpensWithItsRowsAndBackCloses() {
        SettingsActivity.SettingsFragment fragment = open();
        assertNotNull(fragment.findPreference("license_status"));
        assertEquals("Настройки", ((TextView) activity.findViewById(R.id.settings_title)).getText().toString());
        assertEquals(R.layout.preference_depth_inspector, fragment.findPreference("depth_api_enabled").getLayoutResource());
        assertTrue(defaults().getBoolean("depth_choice_v2", false));
        activity.findViewById(R.id.settings_back).performClick();
        assertTrue(activity.isFinishing());
    }

    // J75
    @Test
    public void buyOpensTheLicencePage() {
        clickRow(open(), "license_buy");
        assertEquals("https://vendor.example/license/?from=android", nextBrowserUrl());
    }

    // J81
    @Test
    public void qrGuideShowsTheSheetAndItsGuideLink() {
        clickRow(open(), "calibration_info");
        Dialog sheet = latestDialog();
        assertTrue(text(sheet).contains("Привязка модели по QR"));
        click(sheet, "Руководство");
        assertEquals("https://vendor.example/technology/", nextBrowserUrl());
    }

    // J82
    @Test
    public void depthInfoSheetAndLockedDepthSwitchShowsThePro() {
        SettingsActivity.SettingsFragment fragment = open();
        clickRow(fragment, "depth_api_info");
        Dialog info = latestDialog();
        assertTrue(text(info).contains("Глубина и перекрытие"));
        click(info, "Понятно");
        assertFalse(info.isShowing());

        clickRow(fragment, "depth_api_enabled");
        String pro = text(latestDialog());
        assertTrue(pro, pro.contains("Функция «Depth API»") && pro.contains("Посмотреть тарифы"));
        ProSwitchPreference depth = fragment.findPreference("depth_api_enabled");
        assertFalse(depth.isChecked());
        assertFalse(defaults().getBoolean("depth_api_enabled", false));
    }

    // J83
    @Test
    public void qualityAndScaleDialogsSetTheirValues() {
        SettingsActivity.SettingsFragment fragment = open();
        ListPreference quality = fragment.findPreference("lod_quality");
        clickRow(fragment, "lod_quality");
        Dialog choice = latestDialog();
        String last = quality.getEntries()[quality.getEntries().length - 1].toString();
        click(choice, last);
        assertFalse(choice.isShowing());
        assertEquals(quality.getEntryValues()[quality.getEntries().length - 1].toString(), defaults().getString("lod_quality", null));

        clickRow(fragment, "model_scale");
        Dialog scale = latestDialog();
        EditText input = scale.getWindow().getDecorView().findViewById(inputId(scale));
        input.setText("2,5");
        click(scale, "Применить");
        assertFalse(scale.isShowing());
        assertEquals("2,5", defaults().getString("model_scale", null));
    }

    // J84
    @Test
    public void qrGeneratorRowStartsTheGenerator() {
        clickRow(open(), "generate_qr_codes");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeGeneratorActivity.class.getName(), intent.getComponent().getClassName());
    }

    // J85
    @Test
    public void aboutReplacesTheListAndBackReturns() {
        SettingsActivity.AboutFragment about = openAbout();
        assertNotNull(about);
        assertEquals("Версия 3.4.2", about.findPreference("version_info").getSummary().toString());
        assertEquals("О приложении", ((TextView) activity.findViewById(R.id.settings_title)).getText().toString());
        activity.findViewById(R.id.settings_back).performClick();
        idle();
        assertEquals("Настройки", ((TextView) activity.findViewById(R.id.settings_title)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    // J87
    @Test
    public void privacyShowsItsSheet() {
        clickRow(openAbout(), "privacy_info");
        assertTrue(text(latestDialog()).contains("Конфиденциальность и ARCore"));
    }

    // J88
    @Test
    public void noticesShowTheBundledText() throws Exception {
        clickRow(openAbout(), "third_party_notices");
        String shown = text(latestDialog());
        assertTrue(shown.contains("Лицензии библиотек"));
        String first;
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                activity.getAssets().open("legal/THIRD_PARTY_NOTICES.txt"), "UTF-8"))) {
            first = in.readLine();
        }
        assertTrue(shown.contains(first));
    }

    // J89
    @Test
    public void websiteOpensTheSite() {
        clickRow(openAbout(), "website");
        assertEquals("https://sample-viewer.example/", nextBrowserUrl());
    }

    // Rule: the one-time migrations run once and keep later choices; old transparency is clamped.
    @Test
    public void migrationsRunOnceAndClampTheOldTransparency() {
        defaults().edit().putBoolean("depth_api_enabled", true).putInt("ar_default_transparency", 130).commit();
        open();
        assertFalse(defaults().getBoolean("depth_api_enabled", true));
        assertEquals(0, defaults().getInt("ar_default_opacity", -1));
        activity.finish();

        defaults().edit().putBoolean("depth_api_enabled", true).putInt("ar_default_transparency", 20).commit();
        open();
        assertTrue(defaults().getBoolean("depth_api_enabled", false));
        assertEquals(0, defaults().getInt("ar_default_opacity", -1));
    }

    // Rule: without PRO every PRO switch is locked, badged, shown off, and keeps the stored choice.
    @Test
    public void proSwitchesAreLockedWithoutALicence() {
        defaults().edit().putBoolean("depth_choice_v2", true).putBoolean("ar_default_clip_10m", true).commit();
        SettingsActivity.SettingsFragment fragment = open();
        for (String key : new String[]{"depth_api_enabled", "occluded_parts_visible", "ar_default_clip_10m",
                "offer_place_saving", "ar_residential_visualization"}) {
            ProSwitchPreference pref = fragment.findPreference(key);
            assertTrue(key, pref.proLocked);
            assertTrue(key, pref.getTitle().toString().endsWith("  PRO"));
            assertFalse(key, pref.isChecked());
        }
        clickRow(fragment, "ar_default_clip_10m");
        assertTrue(text(latestDialog()).contains("Посмотреть тарифы"));
        assertTrue(defaults().getBoolean("ar_default_clip_10m", false));
        assertTrue(fragment.findPreference("generate_qr_codes").getTitle().toString().endsWith("  PRO"));
    }

    // Rule: the scale must be a number from 0.001 to 1000; anything else keeps the dialog open.
    @Test
    public void scaleInputOutsideTheRangeIsRefused() {
        SettingsActivity.SettingsFragment fragment = open();
        EditTextPreference scale = fragment.findPreference("model_scale");
        clickRow(fragment, "model_scale");
        Dialog dialog = latestDialog();
        EditText input = findEdit(dialog.getWindow().getDecorView());
        for (String bad : new String[]{"abc", "0", "0,0009", "1000.5", "-2", "NaN", ""}) {
            input.setText(bad);
            click(dialog, "Применить");
            assertTrue(bad, dialog.isShowing());
            assertEquals(bad, "Введите число от 0,001 до 1000", String.valueOf(input.getError()));
        }
        assertEquals("1.0", scale.getText());
        input.setText(" 1000 ");
        click(dialog, "Применить");
        assertFalse(dialog.isShowing());
        assertEquals("1000", scale.getText());
    }

    private static int inputId(Dialog dialog) {
        EditText found = findEdit(dialog.getWindow().getDecorView());
        if (found.getId() == android.view.View.NO_ID) {
            found.setId(android.view.View.generateViewId());
        }
        return found.getId();
    }

    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
