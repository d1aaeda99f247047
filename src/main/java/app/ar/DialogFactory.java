package app.ar;

import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.ar3.InfoSheetDialog;
import app.ar3.ModelView;

import java.util.List;

/**
 * Builds the controls of the plan PDF ("2D-чертёж") export sheet and keeps the activity and the
 * plan view that the export and its "Поделиться" action work with.
 */
public final class DialogFactory {
    public final AppCompatActivity activity;
    public final ModelView view;

    public DialogFactory(AppCompatActivity activity, ModelView view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * Adds a full-width spinner with the given labels to the sheet's content column and returns it.
     * The first item is selected; the caller reads the selected position.
     */
    public static Spinner createSpinner(DialogFactory factory, InfoSheetDialog dialog, List items) {
        Spinner spinner = new Spinner(factory.activity);
        spinner.setAdapter(new ArrayAdapter<Object>(factory.activity, android.R.layout.simple_spinner_dropdown_item, items));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dialog.dp(48));
        params.bottomMargin = dialog.dp(12);
        dialog.contentLayout.addView(spinner, params);
        return spinner;
    }
}
