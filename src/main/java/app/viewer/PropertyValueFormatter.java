/*
 * Static text filters for property values. isMeaningfulValue rejects blank, overlong or
 * placeholder-like text, and filterValidValues applies it to each part of a multi-value string.
 * selectValue adds a rule keyed on the property name that requires a digit in the value. The three
 * regexes are compiled once and shared, and callers lower-case the text before matching, so the
 * patterns are written in lower case.
 */
package app.viewer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Locale;

public abstract class PropertyValueFormatter {
    /**
     * Searched anywhere in the value, so a value is rejected if it merely contains a listed
     * fragment. Readable ones include unknown, tbd, pending and placeholder, and ai only as a
     * whole word, so Confirmed 12 mm is rejected because of confirm.
     */
    public static final Regex unknownMarkerPattern = new Regex("\u0442\u0440\u0435\u0431\u0443\u0435\u0442|\u0441\u043e\u0433\u043b\u0430\u0441\u043e\u0432\u0430\u043d|\u0443\u0442\u043e\u0447\u043d|\u043d\u0435\\s+(?:\u0443\u043a\u0430\u0437\u0430\u043d|\u0437\u0430\u0434\u0430\u043d|\u043e\u043f\u0440\u0435\u0434\u0435\u043b|\u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0430\u0432|\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434|\u043d\u0430\u0439\u0434\u0435\u043d|\u0438\u0437\u0432\u0435\u0441\u0442)|\u043d\u0435\u0442\\s+(?:\u0434\u0430\u043d\u043d\u044b\u0445|\u0441\u0432\u0435\u0434\u0435\u043d\u0438\u0439)|\u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443|\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442|\u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b|\u0443\u0441\u043b\u043e\u0432\u043d|\u043f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436|\u0434\u043e\u043f\u0443\u0449\u0435\u043d|\u043e\u0440\u0438\u0435\u043d\u0442\u0438\u0440\u043e\u0432\u043e\u0447|\u043f\u0440\u0438\u043d\u044f\u0442[\u043e\u0430\u044b]?\\s|\u043f\u043e\\s+\u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e|\u0434\u043b\u044f\\s+(?:\u0432\u0438\u0437\u0443\u0430\u043b\u0438\u0437\u0430\u0446|\u0434\u0435\u043c\u043e\u043d\u0441\u0442\u0440\u0430\u0446)|\u0441\u0433\u0435\u043d\u0435\u0440\u0438\u0440|\u043d\u0435\u0439\u0440\u043e\u0441\u0435\u0442|\u0438\u0441\u043a\u0443\u0441\u0441\u0442\u0432\u0435\u043d\u043d.{0,12}\u0438\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442|chatgpt|openai|\\bai\\b|not\\s+(?:specified|defined|provided|available)|unknown|unspecified|to be|tbd|tbc|assum|provisional|approv|confirm|clarif|pending|placeholder|estimated|inferred");
    /**
     * Must match the whole trimmed value: N/A, na, none, null, nan or a run of dash-like or
     * question-mark characters all count as empty.
     */
    public static final Regex emptyMarkerPattern = new Regex("^(?:[-\u2014\u2013?]+|n/?a|none|null|nan|\u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445|\u043d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e)$");
    public static final Regex keywordPattern = new Regex("\u043f\u043b\u043e\u0449\u0430\u0434\u044c|\u043e\u0431\u044a[\u0435\u0451]\u043c|\u043c\u0430\u0441\u0441\u0430|\u0442\u043e\u043b\u0449\u0438\u043d\u0430|\u0434\u043b\u0438\u043d\u0430|\u0434\u0438\u0430\u043c\u0435\u0442\u0440|\u0448\u0430\u0433|\u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e|\u0437\u0430\u0449\u0438\u0442\u043d\u044b\u0439 \u0441\u043b\u043e\u0439|\u043f\u043b\u043e\u0442\u043d\u043e\u0441\u0442\u044c|\u0442\u0435\u043f\u043b\u043e\u043f\u0440\u043e\u0432\u043e\u0434\u043d\u043e\u0441\u0442\u044c|\u043c\u043e\u0449\u043d\u043e\u0441\u0442\u044c|\u0440\u0430\u0441\u0445\u043e\u0434");

    public static boolean isMeaningfulValue(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Length is checked on the value as given, before trimming, so 301 characters or more are
        // rejected.
        if (StringsKt.isBlank(value) || value.length() > 300) {
            return false;
        }
        // The unknown-marker pattern is searched anywhere in the lower-cased value. The empty-marker
        // pattern is anchored with ^ and $ and is tested against the trimmed, lower-cased value.
        if (unknownMarkerPattern.containsMatchIn(value.toLowerCase(Locale.ROOT)) || emptyMarkerPattern.matches(StringsKt.trim(value).toString().toLowerCase(Locale.ROOT))) {
            return false;
        }
        return true;
    }

    public static String filterValidValues(String text) {
        // Splits on ';' and newline, so 5 m; TBD;5 m, a newline and then n/a gives the parts 5 m,
        // TBD, 5 m and n/a after trimming.
        Iterable parts = StringsKt.split(text, new char[]{';', '\n'}, false, 0);
        ArrayList trimmedParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (String part : (Iterable<String>) parts) {
            trimmedParts.add(StringsKt.trim(part).toString());
        }
        ArrayList validParts = new ArrayList();
        int size = trimmedParts.size();
        int i = 0;
        while (i < size) {
            Object next = trimmedParts.get(i);
            i++;
            if (isMeaningfulValue((String) next)) {
                validParts.add(next);
            }
        }
        // distinct keeps the first occurrence of each part in order, and limit -1 means no
        // truncation, so the example above yields just 5 m. Empty input splits into one blank part
        // and returns an empty string.
        return CollectionsKt.joinToString(CollectionsKt.distinct(validParts), "; ", "", "", -1, "...", null);
    }

    public static String selectValue(String name, String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        String trimmed = StringsKt.trim(value).toString();
        // The trimmed value is both the one tested and the one returned; null signals that a check
        // failed.
        if (!isMeaningfulValue(trimmed)) {
            return null;
        }
        // Measurable quantities are only kept when the value contains a digit.
        if (!keywordPattern.containsMatchIn(name.toLowerCase(Locale.ROOT))) {
            return trimmed;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, so 12.5 passes, while a
            // matching name with the value see drawing returns null.
            if (Character.isDigit(trimmed.charAt(i))) {
                return trimmed;
            }
        }
        return null;
    }
}
