package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

/** Summary of "lod_quality": the label of the chosen entry (Низкое, Среднее, Высокое). */
public final class LodQualitySummaryProvider implements Preference.SummaryProvider<ListPreference> {
    @Override
    public CharSequence provideSummary(ListPreference preference) {
        CharSequence entry = preference.getEntry();
        // getEntry is null for an unset or unknown value.
        return entry != null ? entry : "Не выбрано";
    }
}
