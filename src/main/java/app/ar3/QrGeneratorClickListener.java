/*
 * Handles the clicks of the QR-marker generator screen, with one listener instance per button and
 * kind choosing the action. The export and send actions (kinds 0–3) do nothing unless the activity
 * reports a licence and has something to export. Kinds 2–4 only open a confirmation dialog whose
 * positive button passes the work to QrDialogClickListener. The nudge buttons step the X, Y or Z
 * field by 0.1. Kind 11 checks the id and coordinates, builds a MarkerData, and then either saves
 * it or asks before overwriting a marker with the same id. All state that is read or changed lives
 * on the shared activity.
 */
package app.ar3;

import android.view.View;
import android.widget.EditText;

import app.content.QrCodes;

import com.example.bim_inspector.ui.QRCodeGeneratorActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class QrGeneratorClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 12 each have their own case, and any other value behaves
     * like the last branch, which lowers Z.
     */
    public final int kind;
    public final QRCodeGeneratorActivity activity;

    public QrGeneratorClickListener(QRCodeGeneratorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                QRCodeGeneratorActivity activity = this.activity;
                // Both a licence and a generated bitmap are required; without either one the click
                // is ignored with no message.
                if (!activity.isLicensed() || activity.qrBitmap == null) {
                    return;
                }
                // Saves a one-marker PDF whose suggested name is the id with a QR_ prefix, so id
                // A1 gives QR_A1; the coordinates come from qrX, qrY and qrZ, not from the edit
                // fields.
                activity.launchPdfSave("QR_" + activity.currentMarkerId, CollectionsKt.listOf(new Marker2(activity.currentMarkerId, activity.qrX, activity.qrY, activity.qrZ)));
                return;
            }
            case 1: {
                QRCodeGeneratorActivity activity = this.activity;
                if (!activity.isLicensed() || activity.qrBitmap == null) {
                    return;
                }
                // Uses the same single marker as kind 0 but hands it to generatePdf instead of the
                // save-file flow.
                activity.generatePdf(CollectionsKt.listOf(new Marker2(activity.currentMarkerId, activity.qrX, activity.qrY, activity.qrZ)));
                return;
            }
            case 2: {
                QRCodeGeneratorActivity activity = this.activity;
                final ArrayList<MarkerData> markers = activity.markers;
                // An empty marker list means there is nothing to export, so no dialog opens.
                if (!activity.isLicensed() || markers.isEmpty()) {
                    return;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Сохранить маркеры в PDF");
                builder.setMessage("Маркеров: " + markers.size() + ". На каждом листе А4 - два QR-кода размером 100 × 100 мм.");
                // Only the positive button acts; Cancel has a null listener and just dismisses the
                // dialog.
                builder.setPositiveButton("Сохранить файл", new QrDialogClickListener(activity, 2));
                builder.setNegativeButton("Отмена", null);
                builder.show();
                return;
            }
            case 3: {
                QRCodeGeneratorActivity activity = this.activity;
                final ArrayList<MarkerData> markers = activity.markers;
                if (!activity.isLicensed() || markers.isEmpty()) {
                    return;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Отправить все маркеры");
                builder.setMessage("Будет создан PDF с " + markers.size() + " QR-кодами.");
                // The count shown in the message is read when the dialog opens, not when Continue
                // is pressed.
                builder.setPositiveButton("Продолжить", new QrDialogClickListener(activity, 0));
                builder.setNegativeButton("Отмена", null);
                builder.show();
                return;
            }
            case 4: {
                QRCodeGeneratorActivity activity = this.activity;
                // Unlike the export actions, clearing needs no licence and is offered even when
                // the list is already empty.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Очистить все маркеры");
                builder.setMessage("Вы уверены, что хотите удалить все сохраненные маркеры?");
                builder.setPositiveButton("Да", new QrDialogClickListener(activity, 1));
                builder.setNegativeButton("Нет", null);
                builder.show();
                return;
            }
            case 5: {
                EditText editText = this.activity.xEditText;
                if (editText != null) {
                    // Raises X by 0.1; kind 6 is the matching step down.
                    QRCodeGeneratorActivity.adjustFieldValue(editText, 0.1f);
                    return;
                } else {
                    // This call always throws when the field has not been assigned yet, so the
                    // throw after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("etX");
                    throw null;
                }
            }
            case 6: {
                EditText editText = this.activity.xEditText;
                if (editText != null) {
                    QRCodeGeneratorActivity.adjustFieldValue(editText, -0.1f);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("etX");
                    throw null;
                }
            }
            case 7: {
                EditText editText = this.activity.yEditText;
                if (editText != null) {
                    QRCodeGeneratorActivity.adjustFieldValue(editText, 0.1f);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("etY");
                    throw null;
                }
            }
            case 8: {
                EditText editText = this.activity.yEditText;
                if (editText != null) {
                    QRCodeGeneratorActivity.adjustFieldValue(editText, -0.1f);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("etY");
                    throw null;
                }
            }
            case 9:
                // Opens the PRO feature dialog for the generator without checking the licence
                // here.
                ModelAxisDialogs.showProFeatureDialog(this.activity, "Генератор QR-маркеров", false);
                return;
            case 10:
                this.activity.finish();
                return;
            case 11: {
                QRCodeGeneratorActivity activity = this.activity;
                // Without a licence kind 11 does nothing and shows no message.
                if (activity.isLicensed()) {
                    try {
                        EditText markerIdField = activity.markerIdEditText;
                        if (markerIdField == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etMarkerId");
                            throw null;
                        }
                        // Each field is trimmed once here, and the trimmed coordinate text is
                        // reused when the values are parsed after validation.
                        String markerId = StringsKt.trim(markerIdField.getText().toString()).toString();
                        EditText xField = activity.xEditText;
                        if (xField == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etX");
                            throw null;
                        }
                        String xText = StringsKt.trim(xField.getText().toString()).toString();
                        EditText yField = activity.yEditText;
                        if (yField == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etY");
                            throw null;
                        }
                        String yText = StringsKt.trim(yField.getText().toString()).toString();
                        EditText zField = activity.zEditText;
                        if (zField == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etZ");
                            throw null;
                        }
                        String zText = StringsKt.trim(zField.getText().toString()).toString();
                        // The id must be 1 to 80 characters long and contain no pipe; a failure
                        // here, or in the control-character scan below, falls through to the error
                        // set on the id field after the loop.
                        if (!(markerId.length() == 0) && markerId.length() <= 80 && !StringsKt.contains(markerId, "|", false)) {
                            int index = 0;
                            // The id must not contain control characters such as line breaks.
                            while (true) {
                                // Reaching the end of the id with no control character means the
                                // id is valid, so the coordinates are checked next.
                                if (index >= markerId.length()) {
                                    EditText xInput = activity.xEditText;
                                    if (xInput == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("etX");
                                        throw null;
                                    }
                                    EditText yInput = activity.yEditText;
                                    if (yInput == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("etY");
                                        throw null;
                                    }
                                    EditText zInput = activity.zEditText;
                                    if (zInput == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("etZ");
                                        throw null;
                                    }
                                    // Coordinates are checked in X, Y, Z order, and the first bad
                                    // field gets the error and the focus, so only one error shows
                                    // at a time.
                                    for (EditText field : (List<EditText>) ArraysKt.asList(new EditText[]{xInput, yInput, zInput})) {
                                        // A comma is accepted as the decimal separator: "1,5"
                                        // becomes "1.5" and parses to 1.5, while "abc" yields
                                        // null.
                                        Float value = StringsKt.toFloatOrNull(StringsKt.replace(StringsKt.trim(field.getText().toString()).toString(), ',', '.', false));
                                        // The bound test also rejects NaN and infinities, because
                                        // NaN fails every comparison and an infinite absolute
                                        // value exceeds Float.MAX_VALUE.
                                        if (value == null || !(Math.abs(value.floatValue()) <= Float.MAX_VALUE)) {
                                            field.setError("Введите координату в метрах");
                                            field.requestFocus();
                                            return;
                                        }
                                    }
                                    // These parse the trimmed text captured earlier, not the
                                    // comma-replaced string that was used for the check above.
                                    float markerX = QRCodeGeneratorActivity.parseFloatOrZero(xText);
                                    float markerY = QRCodeGeneratorActivity.parseFloatOrZero(yText);
                                    float markerZ = QRCodeGeneratorActivity.parseFloatOrZero(zText);
                                    // The QR payload is built once from the same id and
                                    // coordinates and stored with a creation time in milliseconds.
                                    final MarkerData markerData = new MarkerData(markerId, markerX, markerY, markerZ, QrCodes.buildQrData(markerId, markerX, markerY, markerZ), System.currentTimeMillis());
                                    final ArrayList<MarkerData> existingMarkers = activity.markers;
                                    if (!existingMarkers.isEmpty()) {
                                        Iterator<MarkerData> it = existingMarkers.iterator();
                                        while (it.hasNext()) {
                                            // Ids are compared exactly, so a difference in case or
                                            // spacing counts as a different marker; the first
                                            // match opens the overwrite dialog and ends the click.
                                            if (it.next().id.equals(markerId)) {
                                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                                                builder.setTitle("Перезаписать маркер?");
                                                builder.setMessage("Маркер «" + markerId + "» уже сохранён. Заменить его координаты и QR-код?");
                                                // The new marker goes only to the positive button's
                                                // listener, so Cancel leaves the stored marker as it
                                                // was.
                                                builder.setPositiveButton("Перезаписать", new ActionClickListener(activity, 1, markerData));
                                                builder.setNegativeButton("Отмена", null);
                                                builder.show();
                                                return;
                                            }
                                        }
                                    }
                                    // No marker with this id exists yet, so it is saved directly
                                    // without asking.
                                    activity.saveMarker(markerData);
                                    return;
                                } else if (Character.isISOControl(markerId.charAt(index))) {
                                    break;
                                } else {
                                    index++;
                                }
                            }
                        }
                        EditText idField = activity.markerIdEditText;
                        if (idField == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etMarkerId");
                            throw null;
                        }
                        // Reached for an empty id, a too-long id, an id with a pipe, or an id with
                        // a control character; all of them share this message.
                        idField.setError("От 1 до 80 символов, без | и переносов строк");
                        EditText focusField = activity.markerIdEditText;
                        if (focusField != null) {
                            focusField.requestFocus();
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("etMarkerId");
                            throw null;
                        }
                    } catch (NumberFormatException ignored) {
                        return;
                    } catch (Exception e) {
                        String message = "Ошибка: " + e.getMessage();
                        return;
                    }
                }
                return;
            }
            case 12: {
                EditText editText = this.activity.zEditText;
                if (editText != null) {
                    // Z buttons: kind 12 raises Z by 0.1, and every unmatched kind lowers it by
                    // the same step.
                    QRCodeGeneratorActivity.adjustFieldValue(editText, 0.1f);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("etZ");
                    throw null;
                }
            }
            default: {
                EditText editText = this.activity.zEditText;
                if (editText != null) {
                    QRCodeGeneratorActivity.adjustFieldValue(editText, -0.1f);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("etZ");
                    throw null;
                }
            }
        }
    }
}
