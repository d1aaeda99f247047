/*
 * Rewrites numeric input in an EditText after each edit. beforeTextChanged records the old text
 * and the change range. afterTextChanged passes these and the cursor position to
 * ArSessionHelper.applyNumericEdit, and when the returned text differs it writes it back and sets
 * the selection. The updating flag keeps the watcher from reacting to its own replacement.
 */
package app.ar3;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class NumberInputWatcher implements TextWatcher {
   public final EditText view;

   public boolean updating;

   public int changeStart;

   public String previousText;

   public int changeCount;

   public int changeAfter;

   public NumberInputWatcher(EditText view) {
      this.view = view;
      // Baseline used as the old text until the first edit is recorded.
      this.previousText = "0.0";
   }

   @Override
   public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
      if (!this.updating) {
         // A null sequence is recorded as an empty string, so afterTextChanged never receives a
         // null base.
         this.previousText = s == null ? "" : s.toString();
         this.changeStart = start;
         this.changeCount = count;
         this.changeAfter = after;
      }
   }

   @Override
   public final void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public final void afterTextChanged(Editable s) {
      if (!(this.updating || s == null)) {
         String base = this.previousText;
         String edited = s.toString();
         int start = this.changeStart;
         int count = this.changeCount;
         int after = this.changeAfter;
         EditText editText = this.view;
         EditState edit = ArSessionHelper.applyNumericEdit(base, edited, start, count, after, editText.getSelectionStart());
         String text = edit.text;
         // Only a differing result is written back, so accepted input does not trigger a second
         // round of text events.
         if (!text.equals(s.toString())) {
            this.updating = true;

            try {
               s.replace(0, s.length(), (CharSequence)text);
               if (edit.selectAll) {
                  editText.selectAll();
               } else {
                  editText.setSelection(edit.cursor, edit.selectionEnd);
               }
            } finally {
               // Clearing the flag in finally keeps later edits from being ignored if replace or
               // setSelection throws.
               this.updating = false;
            }
         }
      }
   }
}
