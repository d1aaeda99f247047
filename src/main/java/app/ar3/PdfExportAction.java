/*
 * Export callback for a drawing options dialog. It reads the chosen options and snapshots the
 * measurement dimensions, then closes the dialog. Next it shows a cancellable progress sheet and
 * launches exportDrawingPdf in the activity's lifecycle scope. The launched Job is written into
 * the ObjectRef that was handed to the sheet's cancel listener.
 */
package app.ar3;

import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import app.ar.DialogFactory;
import app.ifc.CancelListener;
import com.example.bim_inspector.R;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PdfExportAction implements Function0 {
    public final Spinner spinner;
    public final List choices;
    public final Spinner formatSpinner;
    public final DialogFactory dialogRef;
    public final CheckBox checkBox;
    public final InfoSheetDialog dialog;
    public final MeasureState unitsRef;

    public PdfExportAction(Spinner spinner, List choices, Spinner formatSpinner, CheckBox checkBox, DialogFactory dialogRef, InfoSheetDialog dialog, MeasureState unitsRef) {
        this.spinner = spinner;
        this.choices = choices;
        this.formatSpinner = formatSpinner;
        this.checkBox = checkBox;
        this.dialogRef = dialogRef;
        this.dialog = dialog;
        this.unitsRef = unitsRef;
    }

    @Override
    public final Object invoke() {
        DialogFactory ref = this.dialogRef;
        AppCompatActivity activity = (AppCompatActivity) ref.activity;
        // Spinner position 1 sets the GridOptions flag. choices maps the format spinner's position
        // to its integer value, so a position with no entry throws from get.
        boolean spinnerSelectedOne = this.spinner.getSelectedItemPosition() == 1;
        int selectedItemPosition = this.formatSpinner.getSelectedItemPosition();
        int intValue = ((Number) this.choices.get(selectedItemPosition)).intValue();
        boolean checked = this.checkBox.isChecked();
        GridOptions options = new GridOptions(intValue, spinnerSelectedOne, checked);
        ArrayList items = ((ModelView) ref.view).getMeasurements$app_release().segments;
        // Each dimension is copied with fresh start and end arrays, so the export coroutine works
        // on a snapshot that later edits to the live measurements cannot change.
        ArrayList next = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
        int size = items.size();
        int i3 = 0;
        while (i3 < size) {
            Object obj4 = items.get(i3);
            i3++;
            PlanDimension dimension = (PlanDimension) obj4;
            float[] array3 = dimension.start;
            float[] array = Arrays.copyOf(array3, array3.length);
            Intrinsics.checkNotNullExpressionValue(array, "copyOf(...)");
            float[] end = dimension.end;
            float[] array2 = Arrays.copyOf(end, end.length);
            Intrinsics.checkNotNullExpressionValue(array2, "copyOf(...)");
            next.add(PlanDimension.copy(dimension, array, array2, 4));
        }
        this.dialog.dismiss();
        InfoSheetDialog sheet = new InfoSheetDialog(activity, "Подготовка чертежа", R.drawable.ic_inspector_info);
        sheet.addText("Выделяем контуры и линии среза…");
        // The empty ObjectRef is given to the cancel listener before launch, and the Job is stored
        // into it afterward.
        Ref.ObjectRef payload = new Ref.ObjectRef();
        sheet.showStatus("Отмена");
        sheet.setOnCancelListener(new CancelListener(3, payload));
        sheet.show();
        Locale locale = Locale.ROOT;
        // The file name is a fixed prefix plus a yyyyMMdd_HHmmss stamp, so names sort by time.
        // Locale.ROOT keeps the format independent of the device locale.
        String replace = "PERSPECTIVA_2D_" + new SimpleDateFormat("yyyyMMdd_HHmmss", locale).format(new Date()) + ".pdf";
        String str = activity.getSharedPreferences("app_prefs", 0).getString("current_model_name", "Модель");
        // getString can return null when null was stored under the key, and that case becomes an
        // empty title.
        if (str == null) {
            str = "";
        }
        // Drops the last extension: "house.ifc" gives "house", and a name without a dot is kept
        // whole.
        String modelTitle = StringsKt.substringBeforeLast(str, ".", str);
        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(activity);
        MeasureState units = this.unitsRef;
        // lifecycleScope cancels the coroutine when the activity's lifecycle is destroyed.
        payload.element = BuildersKt.launch(lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> ExportDrawingPdfKt.exportDrawingPdf(ref, scope, sheet, replace, units, next, options, modelTitle, continuation));
        return Unit.INSTANCE;
    }
}
