/*
 * TextWatcher that rewrites a numeric field after each edit. beforeTextChanged records the old
 * text and the change span. afterTextChanged passes these, with the new text and the cursor, to
 * ArSessionHelper.applyNumericEdit, then applies the returned text and selection. The editing flag
 * keeps the watcher's own replace from being handled as a user edit.
 */
package app.ar3;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class NumericTextWatcher implements TextWatcher
{
    public final TextInputLayout layout;
    public final TextInputEditText input;

    public boolean editing;
    public String lastText;
    public int changeStart;
    public int changeCount;
    public int changeAfter;

    public NumericTextWatcher(TextInputLayout textInputLayout, TextInputEditText textInputEditText) {
        layout = textInputLayout;
        input = textInputEditText;
        // Serves as the previous text until the first change is recorded.
        lastText = "0.0";
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Changes made by this watcher itself are not recorded.
        if (editing) {
            return;
        }
        lastText = String.valueOf(charSequence);
        changeStart = start;
        changeCount = count;
        changeAfter = after;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editing || editable == null) {
            return;
        }
        // Every handled edit clears any error on the layout.
        layout.setError(null);
        final EditState applyNumericEdit = ArSessionHelper.applyNumericEdit(lastText, editable.toString(), changeStart, changeCount, changeAfter, input.getSelectionStart());
        String text = applyNumericEdit.text;
        // When the result already matches the current text, no replace happens, which ends the
        // cycle.
        if (text.equals(editable.toString())) {
            return;
        }
        editing = true;
        try {
            editable.replace(0, editable.length(), text);
            if (applyNumericEdit.selectAll) {
                input.selectAll();
            } else {
                input.setSelection(applyNumericEdit.cursor, applyNumericEdit.selectionEnd);
            }
        } finally {
            // Reset in finally, so later edits are still handled even if replace or setSelection
            // throws.
            editing = false;
        }
    }
}
