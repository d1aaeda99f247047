/*
 * Long-press handler that changes the given EditText's value through
 * QRCodeGeneratorActivity.adjustFieldValue by ten times step.
 */
package app.ar3;

import android.view.View;
import android.widget.EditText;

import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

public final class TextSizeLongClickListener implements View.OnLongClickListener {

    public final EditText editText;

    public final float step;

    public TextSizeLongClickListener(QRCodeGeneratorActivity activity, EditText editText, float step) {
        this.editText = editText;
        this.step = step;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Returning true marks the long press as consumed.
        QRCodeGeneratorActivity.adjustFieldValue(this.editText, 10.0f * this.step);
        return true;
    }
}
