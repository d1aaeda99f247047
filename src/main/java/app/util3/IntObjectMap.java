/*
 * Maps int keys to objects using two parallel arrays kept sorted by key and searched with
 * SparseIndexes.binarySearch. put inserts in order and can reuse a slot marked DELETED, while
 * append is a fast path for keys above every stored key and falls back to put otherwise. get
 * reports DELETED slots as absent. Capacity grows through sizes given by the (2^e − 12) / 4 rule.
 */
package app.util3;

public final class IntObjectMap implements Cloneable {
    public static final Object DELETED = new Object();
    public int[] keys;
    public int size;
    public Object[] values;

    public IntObjectMap() {
        // Finds the smallest 2^e − 12 that is at least 40: 4, then 20, then 52 at e = 6. That
        // gives an initial capacity of 52 / 4 = 13 slots. The e < 32 guard caps the search.
        int e = 4;
        int n;
        while (true) {
            n = 40;
            if (e >= 32) {
                break;
            }
            n = (1 << e) - 12;
            if (40 <= n) {
                break;
            }
            e++;
        }
        int size = n / 4;
        this.keys = new int[size];
        this.values = new Object[size];
    }

    public final void append(int key, Object value) {
        int n = this.size;
        // A key that is not above the last stored key would break the sorted order, so it goes
        // through put instead.
        if (n != 0 && key <= this.keys[n - 1]) {
            put(key, value);
            return;
        }
        if (n >= this.keys.length) {
            // Growth example: with 13 full slots, (13 + 1) · 4 = 56 needs 2^7 − 12 = 116, so the
            // arrays grow to 29 slots.
            int minNeeded = (n + 1) * 4;
            int e = 4;
            while (true) {
                if (e >= 32) {
                    break;
                }
                int n2 = (1 << e) - 12;
                if (minNeeded <= n2) {
                    minNeeded = n2;
                    break;
                }
                e++;
            }
            int size = minNeeded / 4;
            int[] newKeys = new int[size];
            Object[] newValues = new Object[size];
            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
            this.keys = newKeys;
            this.values = newValues;
        }
        this.keys[n] = key;
        this.values[n] = value;
        this.size = n + 1;
    }

    public final Object get(int key, Integer defaultValue) {
        // A negative result is taken as the bitwise complement of the insertion point, as put
        // relies on.
        int index = SparseIndexes.binarySearch(this.size, key, this.keys);
        if (index < 0) {
            return defaultValue;
        }
        Object value = this.values[index];
        // DELETED marks a removed entry whose key stays in place, and it reads as the default.
        return value == DELETED ? defaultValue : value;
    }

    public final void put(int key, Object value) {
        int index = SparseIndexes.binarySearch(this.size, key, this.keys);
        if (index >= 0) {
            this.values[index] = value;
            return;
        }
        // ~index recovers the insertion point, so −3 gives 2.
        int i = ~index;
        // If the slot where the key belongs holds DELETED, the entry is overwritten in place.
        // Sorted order still holds, because the new key lies between its neighbours.
        if (i < this.size && this.values[i] == DELETED) {
            this.keys[i] = key;
            this.values[i] = value;
            return;
        }
        int n = this.size;
        if (n >= this.keys.length) {
            int minNeeded2 = (n + 1) * 4;
            int e = 4;
            while (true) {
                if (e >= 32) {
                    break;
                }
                int n2 = (1 << e) - 12;
                if (minNeeded2 <= n2) {
                    minNeeded2 = n2;
                    break;
                }
                e++;
            }
            int size = minNeeded2 / 4;
            int[] newKeys = new int[size];
            Object[] newValues = new Object[size];
            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
            this.keys = newKeys;
            this.values = newValues;
        }
        // Entries from i onward shift one slot right to open a gap at i.
        int count = this.size - i;
        if (count != 0) {
            System.arraycopy(this.keys, i, this.keys, i + 1, count);
            System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
        }
        this.keys[i] = key;
        this.values[i] = value;
        this.size++;
    }

    @Override
    public final Object clone() {
        try {
            IntObjectMap copy = (IntObjectMap) super.clone();
            // super.clone shares the arrays, so both are cloned to keep later puts on the copy
            // independent. The stored values themselves stay shared.
            copy.keys = (int[]) this.keys.clone();
            copy.values = (Object[]) this.values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final String toString() {
        if (this.size <= 0) {
            return "{}";
        }
        // 28 characters per entry is only an initial estimate, and StringBuilder grows past it
        // when needed.
        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = this.keys[i];
            buffer.append(key);
            buffer.append('=');
            Object value = this.values[i];
            // A map that contains itself prints as "(this Map)" instead of recursing without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        String sb = buffer.toString();
        return sb;
    }
}
