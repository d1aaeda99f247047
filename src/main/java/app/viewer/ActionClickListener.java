/*
 * Routes clicks from many screens through one View.OnClickListener: the kind fixed at construction
 * picks a branch in onClick, and that branch casts target and payload to the types it expects
 * before acting. Branches open confirmation sheets on the main activity, flip toggles in plan and
 * form panels, close AR and placement panels before running a callback, build the PDF preview's
 * paper menu and crop dialog, and show update prompts. Nothing checks that target and payload fit
 * the kind, so a mismatch surfaces as a ClassCastException on the first click. Any kind without
 * its own case, negative values included, is treated as a snackbar wrapper around another instance
 * of this class.
 */
package app.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPositionControls;
import com.google.android.material.button.MaterialButton;

import java.io.File;

import app.ar3.ActivityValueProvider;
import app.ar3.CropOverlayView;
import app.ar3.DismissHandler;
import app.ar3.InfoSheetDialog;
import app.ar3.MarkerAdapter;
import app.ar3.MarkerData;
import app.ar3.ModelAxisDialogs;
import app.ar3.Orientation;
import app.ar3.PaperSetup;
import app.ar3.PaperSize;
import app.ar3.PlacementSavePanel;
import app.ar3.PlanPanel;
import app.ar3.ArPanel;
import app.ifc.CancelListener;
import app.ifc.DialogActionTask;
import app.previewpdf.PdfPreviewPanel;
import app.license.LicenseState;
import app.update.AppRelease;
import app.update.UpdateNotifier;
import kotlin.jvm.functions.Function1;
import kotlin.collections.ArraysKt;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public final class ActionClickListener implements View.OnClickListener{
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Arguments arrive as owner, kind, callback but are stored as target and payload, so callers
     * must pass as ownerRef the object that the kind's branch casts target to.
     */
    public ActionClickListener(Object ownerRef, int kind, Object callback) {
        this.kind = kind;
        this.target = ownerRef;
        this.payload = callback;
    }

    @Override
    public final void onClick(final View v) {
        switch (kind) {
            case 0: {
                final MainActivity owner = (MainActivity) target;
                final ModelEntry entry = (ModelEntry) payload;
                // While the activity's loading flag is set the click does nothing, so no delete
                // sheet opens during a load.
                if (owner.loading) return;
                final InfoSheetDialog sheet = new InfoSheetDialog(
                    owner, "Удалить из недавних?", R.drawable.ic_inspector_delete);
                sheet.addSection("Модель", entry.name);
                sheet.addText("Запись, сохранённая копия модели и карта её AR-сессии "
                    + "будут удалены из приложения. Исходный файл останется на устройстве.");
                // The confirm button gets a DialogCallbackAction holding the sheet, the activity
                // and this entry, so the action knows which record the sheet was opened for.
                InfoSheetDialog.styleActionButton$default(sheet, "Удалить", new DialogCallbackAction(sheet, owner, entry, 0), 2);
                sheet.showStatus("Отмена");
                sheet.show();
                break;
            }
            case 1: {
                MainActivity owner = (MainActivity) target;
                final LicenseState license = (LicenseState) payload;
                final InfoSheetDialog sheet = new InfoSheetDialog(
                    owner, license.getPlanTitle(), R.drawable.ic_inspector_info);
                sheet.addText(license.getDescribeAccess());
                // The row is added to contentLayout explicitly on the next line; it and the tariff
                // button both use DialogOptionAction, told apart only by selector 1 and 2.
                View card = sheet.createClickableRow(
                    "Управление лицензией",
                    "Ключ, срок действия и продление",
                    new DialogOptionAction(sheet, owner, 1));
                sheet.contentLayout.addView(card);
                InfoSheetDialog.styleActionButton$default(sheet, "Выбрать тариф", new DialogOptionAction(sheet, owner, 2), 6);
                sheet.showStatus("Закрыть");
                sheet.show();
                break;
            }
            case 2: {
                PlanPanel owner = (PlanPanel) target;
                final AppCompatButton targetButton = (AppCompatButton) payload;

                // The flag is flipped on the model view first and the button is refreshed after,
                // so whatever the refresh reads already holds the new value.
                owner.modelView.setPointIdentification(!owner.modelView.getPointIdentification());
                PlanPanel.updatePointIdButton(owner, targetButton);
                break;
            }
            case 3: {
                final ArPanel panel = (ArPanel) this.target;
                final ActivityValueProvider controller = (ActivityValueProvider) this.payload;
                // The panel is dismissed before the callback runs, so the callback never sees it
                // still open.
                panel.dismiss();
                controller.invoke();
                break;
            }
            case 4: {
                final ARPositionControls controls = (ARPositionControls) this.target;
                final ArPanel settingsPanel = (ArPanel) this.payload;

                // Any pending press in the position controls is cancelled before the settings
                // panel closes, so none stays pending once the panel is gone.
                controls.cancelPendingPress();
                settingsPanel.dismiss();
                break;
            }
            case 5: {
                // The holder type is unidentified (obfuscated l2.m_2, L); nothing builds kind 5.
                // A Ref.ObjectRef holding the ArPanel is assumed.
                final kotlin.jvm.internal.Ref.ObjectRef holder = (kotlin.jvm.internal.Ref.ObjectRef) this.target;
                final ActivityValueProvider activityValueProvider = (ActivityValueProvider) this.payload;
                // The panel is read from the Ref box at click time, not at construction, so a
                // panel stored in the box after this listener was made is the one dismissed.
                final ArPanel panel = (ArPanel) holder.element;
                panel.dismiss();
                activityValueProvider.invoke();
                break;
            }
            case 6: {
                final Function1 listener = (Function1) this.target;
                final SceneElement preset = (SceneElement) payload;
                listener.invoke(preset);
                break;
            }
            case 7: {
                MarkerAdapter row = (MarkerAdapter) this.target;
                MarkerData marker = (MarkerData) this.payload;
                ((Function1) row.selectionAdapter).invoke(marker);
                break;
            }
            case 8: {
                LinearLayout form = (LinearLayout) this.target;
                MaterialButton toggle = (MaterialButton) this.payload;
                // visible is the new state: any current visibility other than VISIBLE, GONE and
                // INVISIBLE alike, shows the form, e.g. GONE becomes VISIBLE and the button then
                // offers to hide the manual axis choice.
                boolean visible = form.getVisibility() != View.VISIBLE;
                form.setVisibility(visible ? View.VISIBLE : View.GONE);
                toggle.setText(visible ? "Скрыть ручной выбор осей"
                    : "Выбрать оси X / Y / Z вручную");
                break;
            }
            case 9: {
                PdfPreviewPanel panel = (PdfPreviewPanel) this.target;
                final ImageButton anchor = (ImageButton) this.payload;

                PopupMenu popup = new PopupMenu(
                    new ContextThemeWrapper((MainActivity)panel.activity, R.style.ThemeOverlay_BIMInspector_Popup), anchor);
                Menu menu = popup.getMenu();
                // Group 0 holds only this free checkbox with id 1; its check comes from the
                // show_frame preference, false when unset.
                MenuItem frame = menu.add(0, 1, 0, "Показать область кадра PDF");
                frame.setCheckable(true);
                frame.setChecked(((SharedPreferences) panel.prefs).getBoolean("show_frame", false));
                // Paper sizes get item ids from 10, orientations from 20.
                int order = 0;
                // In declaration order the first PaperSize gets id and sort order 10, the second
                // 11, and so on, which places them after the frame item; only the entry equal to
                // the panel's current size is checked.
                for (PaperSize size : PaperSize.entries) {
                    int id = order + 10;
                    MenuItem item = menu.add(1, id, id, size.name());
                    item.setCheckable(true);
                    item.setChecked(size == panel.paperSize);
                    order++;
                }
                order = 0;
                // Labels are matched to Orientation by position: the label at index i gets id 20 +
                // i and is checked when the current orientation's ordinal is i, and a click maps
                // back through Orientation.entries, so this list must stay in Orientation's
                // declaration order.
                for (Object entry : ArraysKt.asList(
                        new String[]{"Авто", "Книжная", "Альбомная"})) {
                    String name = (String) entry;
                    int id = order + 20;
                    MenuItem item = menu.add(2, id, id, name);
                    item.setCheckable(true);
                    item.setChecked(order == ((Orientation) panel.orientation).ordinal());
                    order++;
                }
                // Making groups 1 and 2 exclusive turns each into a radio set, one paper size and
                // one orientation, while the frame item stays independent.
                menu.setGroupCheckable(1, true, true);
                menu.setGroupCheckable(2, true, true);
                // Item 1 toggles the frame, ids from 10 pick the paper size and ids from 20 the
                // orientation.
                popup.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    SharedPreferences prefs = (SharedPreferences) panel.prefs;
                    if (itemId == 1) {
                        // The popup does not flip the check mark itself, so the stored value is
                        // the inverse of what was shown: an unchecked item writes true.
                        prefs.edit().putBoolean("show_frame", !item.isChecked()).apply();
                    } else if (itemId >= 20) {
                        panel.orientation = Orientation.entries.get(itemId - 20);
                        prefs.edit().putString("orientation", ((Orientation) panel.orientation).name()).apply();
                    } else if (itemId >= 10) {
                        panel.paperSize = PaperSize.entries.get(itemId - 10);
                        prefs.edit().putString("paper", ((PaperSize) panel.paperSize).name()).apply();
                    }
                    // Every item, the frame toggle included, ends in refreshFrameToggle, and
                    // returning true marks the click consumed.
                    panel.refreshFrameToggle();
                    return true;
                });
                // Show the popup at the anchor unless it is already showing.
                popup.show();
                break;
            }
            case 10: {
                final PdfPreviewPanel panel = (PdfPreviewPanel) this.target;
                final File snapshot = (File) this.payload;

                MainActivity activity = (MainActivity) panel.activity;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first pass only fills outWidth and outHeight; the flag is cleared before the
                // second pass, which decodes pixels.
                BitmapFactory.decodeFile(snapshot.getPath(), bounds);
                bounds.inJustDecodeBounds = false;
                // Integer division picks the downscale factor against 1400 pixels: a 4200×3000
                // image gives 3, while any image whose longer side is under 1400 gives 0, clamped
                // to 1 for full size.
                int sample = Math.max(bounds.outWidth, bounds.outHeight) / 1400;
                bounds.inSampleSize = sample < 1 ? 1 : sample;
                Bitmap noBitmap = BitmapFactory.decodeFile(snapshot.getPath(), bounds);
                // If the file cannot be decoded the bitmap is null and the click does nothing.
                if (noBitmap != null) {
                    // A crop dialog still held by the panel is dismissed before the new one
                    // replaces it in panel.dialog, so only one is open at a time.
                    Dialog existing = (Dialog)panel.dialog;
                    if (existing != null) existing.dismiss();
                    Dialog dialog = new Dialog(activity);
                    panel.dialog = dialog;
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setBackground(panel.makeRoundedBackground(Color.WHITE, 12));
                    root.setPadding(panel.dp(16), panel.dp(12), panel.dp(16), panel.dp(12));
                    TextView title = panel.makeLabel("Обрезка под лист", 18f, true);
                    root.addView(title, new LinearLayout.LayoutParams(-1, panel.dp(40)));
                    // The crop view gets the decoded bitmap, the panel's current paper size and
                    // orientation, and the crop center stored for this snapshot.
                    CropOverlayView crop = new CropOverlayView(
                        activity, noBitmap,
                        new PaperSetup((PaperSize) panel.paperSize, (Orientation) panel.orientation),
                        panel.loadCropCenter(snapshot));
                    // Zero height with weight 1 lets the crop view fill all vertical space left
                    // after the title and the button row.
                    LinearLayout.LayoutParams cropParams = new LinearLayout.LayoutParams(-1, 0, 1f);
                    root.addView(crop, cropParams);
                    LinearLayout actions = new LinearLayout(activity);
                    AppCompatButton cancel = panel.makeDialogButton("Отмена", false,
                        new DragCommand(dialog, 14, panel));
                    // Both buttons use zero width and weight 1 so they split the row equally, with
                    // an 8dp gap after the cancel button.
                    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, panel.dp(48), 1f);
                    cancelParams.setMarginEnd(panel.dp(8));
                    actions.addView(cancel, cancelParams);
                    AppCompatButton save = panel.makeDialogButton("Готово", true,
                        new DialogActionTask(panel, snapshot, crop, dialog, 2));
                    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, panel.dp(48), 1f);
                    actions.addView(save, saveParams);
                    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
                    actionsParams.topMargin = panel.dp(12);
                    root.addView(actions, actionsParams);
                    dialog.setContentView(root);
                    android.view.Window window = dialog.getWindow();
                    // A transparent window background lets the rounded white background of the
                    // root show at its corners.
                    if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setOnCancelListener(new CancelListener(4, panel));
                    // The dismiss handler is handed the decoded bitmap with the panel and dialog;
                    // since cancelling also dismisses, every way of closing reaches it.
                    dialog.setOnDismissListener(new DismissHandler(noBitmap, panel, dialog, 2));
                    dialog.show();
                    // The size is set after show, from the activity's visible display frame: the
                    // width is that frame less 24dp, capped at 720dp, and the height is the frame
                    // less 24dp.
                    Rect visibleFrame = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                    android.view.Window dialogWindow = dialog.getWindow();
                    if (dialogWindow != null) {
                        dialogWindow.setLayout(
                            Math.min(visibleFrame.width() - panel.dp(24), panel.dp(720)),
                            visibleFrame.height() - panel.dp(24));
                    }
                }
                break;
            }
            case 11: {
                final ArPanel arPanel = (ArPanel) this.target;
                Context context = (Context) this.payload;
                arPanel.dismiss();
                ModelAxisDialogs.openTariffs(context);
                break;
            }
            case 12: {
                final PlacementSavePanel panel = (PlacementSavePanel) this.target;
                final ActivityValueProvider activityValueProvider = (ActivityValueProvider) this.payload;
                panel.hide();
                activityValueProvider.invoke();
                break;
            }
            case 13: {
                final AppCompatButton button = (AppCompatButton) this.target;
                final PlacementSavePanel panel = (PlacementSavePanel) this.payload;
                // The button is disabled first so a second tap cannot run onSave again before the
                // panel hides.
                button.setEnabled(false);
                panel.onSave.invoke();
                panel.hide();
                break;
            }
            case 14: {
                final UpdateNotifier notifier = (UpdateNotifier) this.target;
                final AppRelease release = (AppRelease) this.payload;
                UpdateNotifier.showUpdateDialog(notifier, release);
                break;
            }
            default: {
                // Any other kind wraps another ActionClickListener. Its click runs first, then
                // the snackbar is dismissed.
                final BaseTransientBottomBar holder = (Snackbar) this.target;
                final ActionClickListener delegate = (ActionClickListener) this.payload;
                delegate.onClick(v);
                holder.dismiss();
                break;
            }
        }
    }
}
