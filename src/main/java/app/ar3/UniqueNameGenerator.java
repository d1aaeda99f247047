/*
 * Splits the name into a prefix and its trailing digits, then counts the number up, zero-padded to
 * the original width, until prefix plus number is neither in existingNames nor equal to the input.
 * For example, "Wall_007" with "Wall_008" taken gives "Wall_009", and "Door", which has no digits,
 * gives "Door_1".
 */
package app.ar3;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Builds a name missing from a list by counting up its numeric suffix, kept within 80 characters. */
public abstract class UniqueNameGenerator {
    /**
     * The lazy first group lets the second group take the whole trailing digit run, so "A12"
     * splits into "A" and "12", and "42" splits into an empty prefix and "42".
     */
    public static final Regex NUMBER_SUFFIX_PATTERN = new Regex("^(.*?)([0-9]+)$");

    public static String uniqueName(String name, ArrayList existingNames) {
        HashSet existing = new HashSet<>(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(existingNames, 12)));
        CollectionsKt.toCollection(existingNames, existing);

        MatchResult numbered = NUMBER_SUFFIX_PATTERN.matchEntire(name);
        String prefix;
        if (numbered == null || (prefix = numbered.getGroupValues().get(1)) == null) {
            prefix = name.concat("_");
        }

        String base = null;
        if (numbered != null) {
            base = numbered.getGroupValues().get(2);
        }
        // BigInteger lets a digit run of any length be incremented without overflow.
        BigInteger candidate = base != null ? new BigInteger(base).add(BigInteger.ONE) : BigInteger.ONE;
        int targetWidth = base != null ? base.length() : 1;

        while (true) {
            String digits = candidate.toString();
            if (targetWidth < 0) {
                throw new IllegalArgumentException("Desired length " + targetWidth + " is less than zero.");
            }
            // Left-pad the number with zeros to the original width.
            CharSequence sequence;
            // A number longer than the width stays unpadded, so "99" advances to "100".
            if (targetWidth <= digits.length()) {
                sequence = digits.subSequence(0, digits.length());
            } else {
                StringBuilder builder = new StringBuilder(targetWidth);
                int missing = targetWidth - digits.length();
                for (int k = 1; k <= missing; k++) {
                    builder.append('0');
                }
                builder.append((CharSequence) digits);
                sequence = builder;
            }
            String padded = sequence.toString();
            // A number over 80 characters cannot fit, so the search restarts from MARKER_1 with
            // width 1.
            if (padded.length() > 80) {
                candidate = BigInteger.ONE;
                padded = "1";
                prefix = "MARKER_";
                targetWidth = 1;
            }

            String number = padded;
            String prefixBase = prefix;

            // The prefix is cut so that prefix plus number stays within 80 characters, and a
            // trailing underscore is kept: with room for 5, "ABCDEFG_" becomes "ABCD_".
            int maxPrefix = 80 - number.length();
            String boundedPrefix;
            if (prefixBase.length() > maxPrefix
                    && StringsKt.endsWith(prefixBase, '_', false)
                    && maxPrefix > 0) {
                boundedPrefix = StringsKt.take(StringsKt.dropLast(prefixBase, 1), maxPrefix - 1).concat("_");
            } else {
                boundedPrefix = StringsKt.take(prefixBase, maxPrefix);
            }

            String compact = boundedPrefix + padded;

            // The input itself is also rejected, so the result always differs from name even when
            // name is not in the list.
            if (!existing.contains(compact) && !compact.equals(name)) {
                return compact;
            } else {
                candidate = candidate.add(BigInteger.ONE);
            }
        }
    }
}
