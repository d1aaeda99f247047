/*
 * Refreshes an axis-setup panel from the axes currently held in cadState. Each invoke restyles the
 * up and forward buttons to match those axes. It then finds which CAD axis maps to the plan's X
 * from the rotation matrix and rewrites the coordinate and status labels. The Ref holders are
 * shared with the caller, so invoke shows whatever axes and last-action text were stored there
 * last. It must run again after either of them changes. It returns Unit, so it can be used
 * directly as a Kotlin no-argument callback.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;

public final class ActionLabelUpdater implements Function0 {
    /**
     * Keys are axis numbers. Entries here are matched against the up axis, and entries in
     * negativeButtons against the negated forward axis.
     */
    public final LinkedHashMap buttonsByIndex;
    public final LinkedHashMap negativeButtons;
    public final Ref.ObjectRef cadState;
    public final TextView coordsLabel;
    public final TextView statusLabel;
    public final ModelEntry editor;
    public final Ref.ObjectRef lastAction;
    public final AppCompatActivity context;

    public ActionLabelUpdater(LinkedHashMap linkedHashMap, LinkedHashMap linkedHashMap2, Ref.ObjectRef modelState, TextView textView, TextView textView2, ModelEntry modelEntry, Ref.ObjectRef modelState2, AppCompatActivity hostActivity) {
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
    public final Object invoke() {
        Ref.ObjectRef modelState = this.cadState;
        int i = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.buttonsByIndex.entrySet()) {
            int iIntValue = ((Number) entry.getKey()).intValue();
            MaterialButton materialButton = (MaterialButton) entry.getValue();
            // Only the button whose key equals the current up axis is styled as selected.
            boolean z = iIntValue == ((ModelAxes) modelState.element).up;
            ModelAxisDialogs.styleAxisButton(this.context, materialButton, z, true);
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) this.negativeButtons.entrySet()) {
            int iIntValue2 = ((Number) entry2.getKey()).intValue();
            MaterialButton materialButton2 = (MaterialButton) entry2.getValue();
            // Selected when the key equals the negated forward axis. The last flag is false for
            // the button whose absolute value matches up's axis, the one axis forward cannot share
            // with up.
            ModelAxisDialogs.styleAxisButton(this.context, materialButton2, iIntValue2 == -((ModelAxes) modelState.element).forward, Math.abs(iIntValue2) != Math.abs(((ModelAxes) modelState.element).up));
        }
        float[] fArrRotationMatrix = ((ModelAxes) modelState.element).rotationMatrix();
        // First CAD axis with a non-zero component along the plan's X direction, signed
        Iterator it = new IntRange(0, 2).iterator();
        while (true) {
            IntIterator rangeIterator = (IntIterator) it;
            if (!rangeIterator.hasNext()) {
                // Reached only when all three checked entries are zero, so rotationMatrix must
                // yield a non-zero value in at least one of them.
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            int iNextInt = rangeIterator.nextInt();
            // Checks entries 0, 4 and 8, the first component of each of the first three 4-wide
            // columns.
            if (!(fArrRotationMatrix[iNextInt * 4] == 0.0f)) {
                // Builds a 1-based axis number carrying the entry's sign. If entry 0 is zero and
                // entry 4 is -1, then i = (1 + 1) * -1 = -2.
                i = ((iNextInt + 1) * (((double) fArrRotationMatrix[iNextInt * 4]) > 0.0d ? 1 : -1));
                break;
            }
        }
        this.coordsLabel.setText("Координаты CAD после поворота:\nX · вправо на плане ← " + AppHelpers.axisLabel(i) + "\nY · вверх на плане ← " + AppHelpers.axisLabel(-((ModelAxes) modelState.element).forward) + "\nZ · высота ← " + AppHelpers.axisLabel(((ModelAxes) modelState.element).up) + "\nНачало координат исходной модели сохраняется.");
        // Equality with editor.axes decides between the saved and unsaved wording. Because of
        // operator precedence, the last-action line is appended only in the unsaved branch, and
        // only when that text is non-empty.
        this.statusLabel.setText(Intrinsics.areEqual(modelState.element, this.editor.axes) ? "Сохранённое положение · без изменений" : "Изменения ещё не применены" + (((CharSequence) this.lastAction.element).length() == 0 ? "" : "\nПоследнее действие: " + ((String) this.lastAction.element)));
        return kotlin.Unit.INSTANCE;
    }
}
