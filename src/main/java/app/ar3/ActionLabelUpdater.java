package app.ar3;

import android.widget.TextView;
import app.util.AppHelpers;
import app.viewer.ModelAxes;
import app.viewer.ModelEntry;
import com.google.android.material.button.MaterialButton;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Syncs the axis choice buttons and both labels with the current CAD axes.
 */
public final class ActionLabelUpdater implements d6.a_2 {
    public final LinkedHashMap buttonsByIndex;
    public final LinkedHashMap negativeButtons;
    public final e6.s_2 cadState;
    public final TextView coordsLabel;
    public final TextView statusLabel;
    public final ModelEntry editor;
    public final e6.s_2 lastAction;
    public final h.k_2 context;

    public ActionLabelUpdater(LinkedHashMap linkedHashMap, LinkedHashMap linkedHashMap2, e6.s_2 modelState, TextView textView, TextView textView2, ModelEntry modelEntry, e6.s_2 modelState2, h.k_2 hostActivity) {
        this.buttonsByIndex = linkedHashMap;
        this.negativeButtons = linkedHashMap2;
        this.cadState = modelState;
        this.coordsLabel = textView;
        this.statusLabel = textView2;
        this.editor = modelEntry;
        this.lastAction = modelState2;
        this.context = hostActivity;
    }

    @Override
    public final Object b() {
        e6.s_2 modelState = this.cadState;
        int i = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.buttonsByIndex.entrySet()) {
            int iIntValue = ((Number) entry.getKey()).intValue();
            MaterialButton materialButton = (MaterialButton) entry.getValue();
            // Only the button whose key equals the current up axis is shown as chosen.
            boolean z = iIntValue == ((ModelAxes) modelState.c).up;
            ModelAxisDialogs.updateChoiceButtonState(this.context, materialButton, z, true);
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) this.negativeButtons.entrySet()) {
            int iIntValue2 = ((Number) entry2.getKey()).intValue();
            MaterialButton materialButton2 = (MaterialButton) entry2.getValue();
            // A negative button is chosen when its key equals −forward. The last flag is false for
            // any key on the same axis as up, whatever its sign: with up 3, keys 3 and −3 get
            // false.
            ModelAxisDialogs.updateChoiceButtonState(this.context, materialButton2, iIntValue2 == -((ModelAxes) modelState.c).forward, Math.abs(iIntValue2) != Math.abs(((ModelAxes) modelState.c).up));
        }
        float[] fArrRotationMatrix = ((ModelAxes) modelState.c).rotationMatrix();
        // First CAD axis with a non-zero component along the plan's X direction, signed
        Iterator it = a0.a_2.v(0, 2, 1);
        while (true) {
            j6.b_2 rangeIterator = (j6.b_2) it;
            if (!rangeIterator.d) {
                // Reached only if every checked entry is zero, so the rotation matrix must have a
                // non-zero entry there.
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            int iNextInt = rangeIterator.nextInt();
            // Matrix entries at index × 4 are read. The result is the 1-based axis signed by that
            // entry: index 1 holding −0.7 gives −2.
            if (!(fArrRotationMatrix[iNextInt * 4] == 0.0f)) {
                i = ((iNextInt + 1) * (((double) fArrRotationMatrix[iNextInt * 4]) > 0.0d ? 1 : -1));
                break;
            }
        }
        // Y shows the negated forward axis and Z the up axis, matching how the buttons above are
        // marked.
        this.coordsLabel.setText("Координаты CAD после поворота:\nX · вправо на плане ← " + AppHelpers.axisLabel(i) + "\nY · вверх на плане ← " + AppHelpers.axisLabel(-((ModelAxes) modelState.c).forward) + "\nZ · высота ← " + AppHelpers.axisLabel(((ModelAxes) modelState.c).up) + "\nНачало координат исходной модели сохраняется.");
        // The status compares the current axes with the editor's saved ones. The last-action line
        // is appended only when that text is non-empty and the axes differ.
        this.statusLabel.setText(e6.j.a(modelState.c, this.editor.axes) ? "Сохранённое положение · без изменений" : "Изменения ещё не применены" + (((CharSequence) this.lastAction.c).length() == 0 ? "" : "\nПоследнее действие: " + ((String) this.lastAction.c)));
        return p5.h_2.a;
    }
}
