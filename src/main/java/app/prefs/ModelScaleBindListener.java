package app.prefs;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/** Input of "model_scale": one line, a positive decimal number, the old value selected. */
public final class ModelScaleBindListener implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setSingleLine(true);
        editText.setHint("Множитель от 0,001 до 1000");
        editText.selectAll();
    }
}
