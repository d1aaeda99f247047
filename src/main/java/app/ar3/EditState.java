/*
 * Immutable value holding an edit text together with its cursor and selection settings. Equality,
 * hash and toString cover all four fields.
 */
package app.ar3;

public final class EditState {
    public final String text;
    public final int cursor;
    public final boolean selectAll;
    public final int selectionEnd;

    // i3: bit 4 turns selectAll off, bit 8 makes selectionEnd the cursor position
    public EditState(String str, int i, int i2, int i3) {
        // selectAll is true unless bit 4 is set. For example, flags 8 with cursor 5 and end 10
        // give selectAll true and selectionEnd 5. Flags 4 give selectAll false and selectionEnd
        // 10.
        boolean selectAll = (i3 & 4) == 0;
        int length = (i3 & 8) != 0 ? i : i2;
        this.text = str;
        this.cursor = i;
        this.selectAll = selectAll;
        this.selectionEnd = length;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EditState)) {
            return false;
        }
        EditState editState = (EditState) obj;
        // Intrinsics.areEqual tolerates a null on either side. hashCode, however, calls
        // text.hashCode(), so text must not be null.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.text, editState.text)) {
            return false;
        }
        if (this.cursor != editState.cursor) {
            return false;
        }
        if (this.selectAll != editState.selectAll) {
            return false;
        }
        return this.selectionEnd == editState.selectionEnd;
    }

    @Override
    public final int hashCode() {
        // This is the usual 31-based combination, folded in field order: text, cursor, selectAll,
        // selectionEnd.
        return Integer.hashCode(this.selectionEnd) + ((((this.text.hashCode() * 31) + Integer.hashCode(this.cursor)) * 31) + Boolean.hashCode(this.selectAll)) * 31;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Edit(text=").append(this.text).append(", cursor=").append(this.cursor).append(", selectAll=")
                .append(this.selectAll).append(", selectionEnd=").append(this.selectionEnd).append(')').toString();
    }
}
