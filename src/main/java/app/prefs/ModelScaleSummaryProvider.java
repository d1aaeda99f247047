package app.prefs;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import kotlin.text.StringsKt;

/** Summary of "model_scale": the stored multiplier, or 1:1 for the original size. */
public final class ModelScaleSummaryProvider implements Preference.SummaryProvider<EditTextPreference> {
    @Override
    public CharSequence provideSummary(EditTextPreference preference) {
        String text = preference.getText();
        // An unset value means the XML default 1.0.
        String value = text == null || StringsKt.isBlank(text) ? "1.0" : StringsKt.trim(text).toString();
        // The dialog accepts a decimal comma as well as a dot.
        Float parsed = StringsKt.toFloatOrNull(value.replace(',', '.'));
        if (parsed != null && parsed == 1.0f) {
            return "1:1 · исходный размер";
        }
        return "×" + value;
    }
}
