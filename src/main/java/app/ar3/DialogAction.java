/*
 * Runs one of three panel actions when invoked, picked by the mode given at construction. Mode 0
 * opens a sheet for saving the current plan or section as a PDF. Mode 1 ends the panel's preparing
 * phase. Any other mode opens a sheet that lists the model's measured dimensions with delete
 * actions. Modes 0 and default check pro access on every invoke and show a pro-feature prompt
 * without it. Every branch returns Unit.INSTANCE, because a Function0 must return a value.
 */
package app.ar3;

import android.text.SpannableString;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.ar.DialogFactory;
import app.license.LicenseManager;
import app.viewer.DragCommand;
import app.widget.CheckedChangeHandler;
import com.example.bim_inspector.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class DialogAction implements Function0 {
    /**
     * Selects the branch in invoke: 0, 1, or anything else for the dimensions sheet.
     */
    public final int mode;
    public final PlanPanel presenter;

    public DialogAction(PlanPanel planPanel, int i) {
        this.mode = i;
        this.presenter = planPanel;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                PlanPanel planPanel = this.presenter;
                AppCompatActivity context = planPanel.activity;
                ModelView modelView = planPanel.modelView;
                DialogFactory dialogFactory = new DialogFactory(context, modelView);
                // Pro access is checked here on each invoke rather than once at construction.
                if (new LicenseManager(context).getLicenseStatus().getHasProAccess()) {
                    PlanFrameState planFrameState = modelView.getRenderer$app_release().frameState;
                    // If the renderer has no frame state, nothing is shown and the call just
                    // returns Unit.
                    if (planFrameState != null) {
                        MeasureState model = planFrameState.view;
                        InfoSheetDialog infoSheetDialog = new InfoSheetDialog(context, "2D-чертёж · PRO", R.drawable.ic_plan_drawing);
                        infoSheetDialog.addText("Текущий план или разрез. Векторные линии и размеры без текстур. Размеры на листе — в мм, отметки — в м.");
                        // Paper sizes are offered in this order, so spinner position 0 is the
                        // smaller sheet and position 1 the larger one.
                        Spinner createSpinner = DialogFactory.createSpinner(dialogFactory, infoSheetDialog, ArraysKt.asList(new String[]{"\u04104 · 297 × 210 мм", "\u04103 · 420 × 297 мм"}));
                        // Scale denominators in the same order as the labels built below, so
                        // position n in the second spinner stands for scales[n]. For example,
                        // position 3 is 1:100 and position 0 is the automatic choice.
                        List<Integer> scales = ArraysKt.asList(new Integer[]{0, 20, 50, 100, 200, 500, 1000});
                        // The list is presized to the number of scales, seven here.
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(scales, 10));
                        for (Integer num : scales) {
                            int scale = num.intValue();
                            // 0 means the scale is picked automatically
                            arrayList.add(scale == 0 ? "Масштаб: подобрать" : "Масштаб 1:" + scale);
                        }
                        Spinner createSpinner2 = DialogFactory.createSpinner(dialogFactory, infoSheetDialog, arrayList);
                        AppCompatActivity activity = (AppCompatActivity) dialogFactory.activity;
                        // The grid checkbox is added straight to the sheet's content layout, below
                        // the two spinners.
                        CheckBox checkBox = new CheckBox(activity);
                        checkBox.setText("Координатная сетка");
                        checkBox.setTextColor(-14671063);
                        infoSheetDialog.contentLayout.addView(checkBox);
                        // The export action gets both spinners, the scale list, the checkbox and
                        // the plan view from the frame state. It can therefore read the user's
                        // choices when the button is pressed rather than now.
                        InfoSheetDialog.styleActionButton$default(infoSheetDialog, "Сохранить PDF", new PdfExportAction(createSpinner, scales, createSpinner2, checkBox, dialogFactory, infoSheetDialog, model), 6);
                        infoSheetDialog.showStatus("Отмена");
                        infoSheetDialog.show();
                    }
                } else {
                    ModelAxisDialogs.showProFeatureDialog(context, "2D-чертежи в PDF", false);
                }
                return Unit.INSTANCE;
            case 1:
                PlanPanel planPanel2 = this.presenter;
                // Clears the preparing flag, hides the loading view (8 is View.GONE) and refreshes
                // the panel status with false.
                planPanel2.preparing = false;
                planPanel2.loadingView.setVisibility(8);
                planPanel2.updateStatus(false);
                return Unit.INSTANCE;
            default:
                PlanPanel planPanel3 = this.presenter;
                AppCompatActivity context3 = planPanel3.activity;
                ModelView modelView2 = planPanel3.modelView;
                if (new LicenseManager(context3).getLicenseStatus().getHasProAccess()) {
                    CharSequence str = "Размеры";
                    if (!new LicenseManager(context3).getLicenseStatus().getHasProAccess()) {
                        String strConcat = "Размеры".concat("  PRO");
                        SpannableString spannableString = new SpannableString(strConcat);
                        spannableString.setSpan(new TypeBadgeSpan(context3, "PRO", 10.0f), spannableString.length() - 3, spannableString.length(), 33);
                        str = spannableString;
                    }
                    InfoSheetDialog infoSheetDialog2 = new InfoSheetDialog(context3, str, R.drawable.ic_inspector_info);
                    ViewGroup viewGroup = infoSheetDialog2.contentLayout;
                    infoSheetDialog2.addText("Удерживайте точку на модели, затем вторую. Для переноса удерживайте конец размера — появится лупа. Значения в метрах.");
                    // The switch starts from the measurements' current snap setting, and each
                    // toggle goes to CheckedChangeHandler kind 1 for this panel.
                    SwitchCompat switchCompat = new SwitchCompat(context3, null);
                    switchCompat.setText("Ортогональ, 45° и перпендикуляр");
                    switchCompat.setTextColor(-14671063);
                    switchCompat.setChecked(modelView2.getMeasurements$app_release().snapEnabled);
                    switchCompat.setOnCheckedChangeListener(new CheckedChangeHandler(1, planPanel3));
                    viewGroup.addView(switchCompat);
                    // Counts rows so that each delete action knows the position of its segment.
                    int i = 0;
                    // Iterates a snapshot copy of the segments, so each row index refers to a
                    // position in the list as it was when the sheet opened.
                    for (Object obj : CollectionsKt.toList(modelView2.getMeasurements$app_release().segments)) {
                        int i2 = i + 1;
                        // The counter turns negative only after passing Integer.MAX_VALUE rows,
                        // and that case is reported as an index overflow.
                        if (i < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        PlanDimension planDimension = (PlanDimension) obj;
                        // Each row shows the projection label and the length in metres with three
                        // decimals, so a length of 2.5 reads "label · 2.500 м", with the decimal
                        // separator taken from the default locale. The row's delete action carries
                        // its index i.
                        viewGroup.addView(infoSheetDialog2.createClickableRow(String.format(planDimension.projection.label.concat(" · %.3f м"), Arrays.copyOf(new Object[]{planDimension.length()}, 1)), "Удалить размер", new DismissDialogAction(planPanel3, i, infoSheetDialog2)));
                        i = i2;
                    }
                    // The "Удалить все" button runs DragCommand kind 10 with this panel and this
                    // sheet.
                    InfoSheetDialog.styleActionButton$default(infoSheetDialog2, "Удалить все", new DragCommand(planPanel3, 10, infoSheetDialog2), 4);
                    infoSheetDialog2.showStatus("Закрыть");
                    infoSheetDialog2.show();
                } else {
                    ModelAxisDialogs.showProFeatureDialog(context3, "Размеры с привязками", false);
                }
                return Unit.INSTANCE;
        }
    }
}
