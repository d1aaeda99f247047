/*
 * Static helpers for joining strings.
 */
package app.db;

public abstract class StringConcat {
    /**
     * Appends in the order prefix, index, suffix, count, e.g. (2, 5, "row ", " of ") gives "row 2
     * of 5".
     */
    public static String joinWithNumbers(int index, int count, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(suffix);
        sb.append(count);
        return sb.toString();
    }

    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }
}
