package app.viewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import app.ar3.InfoSheetDialog;
import app.ar3.ModelAxisDialogs;
import app.ifc.ShowIfShowingRunnable;
import kotlin.jvm.functions.Function1;

/**
 * Kind 2 expands or collapses the "Другие способы" column of the IFC dialog (first = column,
 * second = row, third = InfoSheetDialog). Kind 4 opens the PRO dialog for a locked switch row of the
 * AR settings (second = Context, third = row title). Kind 5 picks a demo model (first = sheet,
 * second = Function1 action, third = the demo entry).
 */
public final class DemoItemClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public DemoItemClickListener(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 2: {
                View column = (View) first;
                View row = (View) second;
                InfoSheetDialog dialog = (InfoSheetDialog) third;
                boolean expand = column.getVisibility() != View.VISIBLE;
                column.setVisibility(expand ? View.VISIBLE : View.GONE);
                // The description names what the next click does.
                row.setContentDescription(expand ? "Другие способы, свернуть" : "Другие способы, раскрыть");
                // The dialog measures its window height in show(), so it is resized after the
                // column has been laid out.
                dialog.contentLayout.post(new ShowIfShowingRunnable(dialog, 2));
                return;
            }
            case 4: {
                Context context = (Context) second;
                String title = (String) third;
                ModelAxisDialogs.showProFeatureDialog(context, title, true);
                return;
            }
            default: {
                Dialog sheet = (Dialog) first;
                Function1 action = (Function1) second;
                sheet.dismiss();
                action.invoke(third);
                return;
            }
        }
    }
}
