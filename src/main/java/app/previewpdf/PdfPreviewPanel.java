/*
 * Keeps a folder of PNG frames captured from the 3D view and a dialog where the user reviews them
 * and exports them to a PDF. A tap on the preview button copies the GL surface into a bitmap
 * through PixelCopy, sets the shared active flag and disables the button until a callback calls
 * finish. The frame dialog reads the same folder and the stored paper and orientation settings,
 * and hands its buttons to helper actions that call back into this panel. The crop centers and
 * settings persist in one SharedPreferences file, and the frame count shown on the button is
 * always re-read from disk.
 */
package app.previewpdf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.PreviewPdfFrameView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import app.ar3.ActionClickListener;
import app.ar3.CaptureCallback;
import app.ar3.ClickAction;
import app.ar3.ColorSorter;
import app.ar3.Crop;
import app.ar3.DismissDialogAction2;
import app.ar3.DismissHandler;
import app.ar3.LongClickHandler;
import app.ar3.Orientation;
import app.ar3.OrientationSelectListener;
import app.ar3.PaperSize;
import app.ar3.UriPickCallback;
import app.ifc.DialogActionTask;
import scene.InitTask;
import app.viewer.DialogCallbackAction;
import app.viewer.DragCommand;
import app.viewer.ServiceFactory;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Collects model views as PNG frames for a PDF and shows the dialog that manages them.
 */
public final class PdfPreviewPanel {
    /**
     * Keys in the shared preferences file; the crop keys are built as the frame file name plus the
     * x or y suffix, for example "frame.png-x".
     */
    private static final String PREF_PAPER = "paper";
    private static final String PREF_ORIENTATION = "orientation";
    private static final String PREF_FRAME_VISIBLE = "show_frame";
    private static final String PREF_FRAME_X_SUFFIX = "-x";
    private static final String PREF_FRAME_Y_SUFFIX = "-y";
    private static final String EXPORT_MANIFEST = "export.json";

    /**
     * Hosts every view and dialog built here; it also owns the result launcher registered in the
     * constructor.
     */
    public final MainActivity activity;
    /** Gives the GL view to capture. */
    public final ServiceFactory firstCallback;
    /** Tells whether a capture is possible now. */
    public final ServiceFactory secondCallback;
    /**
     * Holds the captured PNG frames next to the export manifest; listFrameFiles reads only the PNG
     * files in it.
     */
    public final File previewDir;
    public final File exportFile;
    public final SharedPreferences prefs;
    /**
     * Current paper choice, restored from preferences at construction; the dialog's paper buttons
     * change it.
     */
    public PaperSize paperSize;
    public Orientation orientation;
    public final ActivityResultLauncher<String> pickPdfLauncher;
    public final ImageButton previewButton;
    /**
     * Latest frame dialog; showFrameDialog dismisses it before building a new one, so at most one
     * dialog from this panel is shown at a time.
     */
    public Dialog dialog;
    /** True while a frame capture or a PDF export runs. */
    public boolean active;

    public PdfPreviewPanel(MainActivity activity, ServiceFactory firstCallback, ServiceFactory secondCallback) {
        this.activity = activity;
        this.firstCallback = firstCallback;
        this.secondCallback = secondCallback;
        // mkdirs makes the folder on first run; an existing folder leaves it unchanged.
        File rootDir = new File(activity.getFilesDir(), "preview_pdf");
        rootDir.mkdirs();
        previewDir = rootDir;
        exportFile = new File(rootDir, EXPORT_MANIFEST);
        SharedPreferences prefs = activity.getSharedPreferences("preview_pdf", Context.MODE_PRIVATE);
        this.prefs = prefs;
        ImageButton previewButton = activity.findViewById(R.id.preview_pdf);
        this.previewButton = previewButton;
        PaperSize storedPaper = null;
        // A stored name is matched against the enum constant names, so a missing or unknown name
        // leaves storedPaper null and falls back to A4.
        for (PaperSize size : PaperSize.entries) {
            if (size.name().equals(prefs.getString(PREF_PAPER, "A4"))) {
                storedPaper = size;
                break;
            }
        }
        paperSize = storedPaper == null ? PaperSize.A4 : storedPaper;
        Orientation storedOrientation = null;
        // Same lookup for orientation; an unmatched stored value falls back to AUTO.
        for (Orientation value : Orientation.entries) {
            if (value.name().equals(prefs.getString(PREF_ORIENTATION, "AUTO"))) {
                storedOrientation = value;
                break;
            }
        }
        orientation = storedOrientation == null ? Orientation.AUTO : storedOrientation;
        // registerForActivityResult must be called before the activity reaches STARTED, so this
        // panel has to be built during activity setup. The document picker's intent type is forced
        // to PDF, and the chosen Uri goes to UriPickCallback.
        pickPdfLauncher = activity.registerForActivityResult(new ActivityResultContracts.CreateDocument() {
            @Override
            public Intent createIntent(Context context, String input) {
                return super.createIntent(context, input).setType("application/pdf");
            }
        }, new UriPickCallback(this));

        // Each construction writes the frame overlay flag as off, so the toggle set up below
        // always starts unselected and grey.
        prefs.edit().putBoolean(PREF_FRAME_VISIBLE, false).apply();
        // A tap captures the current 3D view as a PDF frame: the GL surface is copied into a
        // bitmap that CaptureCallback saves, and the button stays disabled until then.
        // secondCallback tells whether a capture is possible now; firstCallback gives the GL view.
        previewButton.setOnClickListener(v -> {
            // The active flag blocks a second capture while one is pending; secondCallback's
            // result is cast to Boolean, so it must return one.
            if (active || !((Boolean) secondCallback.invoke())) return;
            GLSurfaceView surface = (GLSurfaceView) firstCallback.invoke();
            // Bitmap.createBitmap throws on a zero width or height, so a surface that has not been
            // laid out yet is skipped without setting active.
            if (surface.getWidth() <= 0 || surface.getHeight() <= 0) return;
            Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
            // The copy result is delivered on the main thread through this Handler; the bitmap is
            // handed to CaptureCallback, which receives that result.
            PixelCopy.request(surface, bitmap, new CaptureCallback(this, bitmap), new Handler(Looper.getMainLooper()));
            active = true;
            updatePreviewState();
        });
        // Sets the button's description, tint and enabled state from the frames already on disk
        // before the first tap.
        updatePreviewState();

        ImageButton toggle = activity.findViewById(R.id.preview_pdf_frame_toggle);
        toggle.setSelected(prefs.getBoolean(PREF_FRAME_VISIBLE, false));
        toggle.setColorFilter(toggle.isSelected() ? 0xFF6D36D9 : 0xFF67717D);
        toggle.setOnClickListener(new app.viewer.ActionClickListener(this, 9, toggle));
    }

    /**
     * Does nothing once the activity is finishing or destroyed. Otherwise it opens the saved PDF
     * in an external viewer and grants that app read access to the Uri through the flag and the
     * clip data.
     */
    public static final void openPdf(PdfPreviewPanel panel, Uri uri) {
        MainActivity activity = panel.activity;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setClipData(ClipData.newRawUri("PDF", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            } catch (RuntimeException e) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("PDF сохранён");
                builder.setMessage("Не удалось открыть PDF. Его можно открыть из выбранной папки или отправить в другое приложение.");
                builder.setPositiveButton("Поделиться", new ActionClickListener(panel, 0, uri));
                builder.setNegativeButton("Закрыть", null);
                builder.show();
            }
        }
    }

    /**
     * Precondition: the buttons are in PaperSize.entries order and there are no more of them than
     * entries, because the button at position i is compared with entries.get(i). The selected one
     * gets a dark fill and white text, and the rest get a light fill.
     */
    public static final void highlightPaperButtons(ArrayList<AppCompatButton> buttons, PdfPreviewPanel panel) {
        int index = 0; for (AppCompatButton button : buttons) {
            boolean selected = PaperSize.entries.get(index) == panel.paperSize; button.setBackground(panel.makeRoundedBackground(selected ? 0xFF202329 : 0xFFF4F5F7, 6));
            button.setTextColor(selected ? Color.WHITE : 0xFF202329); button.setSelected(selected); index++;
        }
    }

    /**
     * The radius is given in dp and converted to pixels, so makeRoundedBackground(color, 8) at
     * density 2.0 gives a 16 px corner.
     */
    public GradientDrawable makeRoundedBackground(int color, int radius) {
        GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(dp(radius)); return background;
    }

    /**
     * Reads the stored crop center for one frame; a frame that was never adjusted gets 0.5 and
     * 0.5, the middle of the image.
     */
    public Crop loadCropCenter(File file) {
        SharedPreferences prefs = this.prefs;
        return new Crop(prefs.getFloat(file.getName() + PREF_FRAME_X_SUFFIX, 0.5F),
                prefs.getFloat(file.getName() + PREF_FRAME_Y_SUFFIX, 0.5F));
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 is 44.0 + 0.5, which truncates to 44, and
     * 5 dp at 1.5 is 7.5 + 0.5, which gives 8.
     */
    public int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Returns the regular files in the preview folder whose text after the last dot is exactly
     * "png". The check is case-sensitive, and a name with no dot yields "" and is dropped. If
     * listFiles returns null, the result is an empty list, never null.
     */
    public List<File> listFrameFiles() {
        File[] files = previewDir.listFiles();
        List<File> frames;
        if (files != null) {
            ArrayList<File> pngFiles = new ArrayList<>();
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    if (StringsKt.substringAfterLast(name, '.', "").equals("png")) {
                        pngFiles.add(file);
                    }
                }
            }
            // The list order comes from the ColorSorter comparator; the dialog numbers its cards
            // in this order.
            frames = CollectionsKt.sortedWith(pngFiles, new ColorSorter(9));
        } else {
            frames = null;
        }
        return frames == null ? CollectionsKt.emptyList() : frames;
    }

    /**
     * Builds a 48 dp-class tool button: a grey-tinted icon, 14 dp padding on each side and the
     * theme's borderless ripple. A tap runs the given action through ClickAction.
     */
    public ImageButton makeIconButton(int icon, String description, Function0 action) {
        MainActivity activity = this.activity;
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(0xFF67717D));
        button.setContentDescription(description);
        button.setPadding(dp(14), dp(14), dp(14), dp(14));
        TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        button.setBackground(array.getDrawable(0));
        // The TypedArray is recycled right after its drawable is read, as obtainStyledAttributes
        // requires.
        array.recycle(); button.setOnClickListener(new ClickAction(5, action)); return button;
    }

    /**
     * A bold label gets the dark color and the semibold font, and a regular one gets grey and the
     * regular font. The 600 or 400 weight is only compared with 500 to pick between the two.
     */
    public TextView makeLabel(String text, float size, boolean bold) {
        MainActivity activity = this.activity;
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(bold ? 0xFF202329 : 0xFF67717D);
        Typeface typeface = ResourcesCompat.getFont(activity, (bold ? 600 : 400) >= 500 ? R.font.inter_semibold : R.font.inter_regular);
        // ResourcesCompat.getFont returns null when the font can't be loaded, and this turns that
        // into an exception instead of a silent default typeface.
        if (typeface == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        label.setTypeface(typeface);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    public void logMessage(String message) {
        if (!activity.isDestroyed()) {
            message.toString();
        }
    }

    /**
     * Lists the folder again on each call, so the count reflects frames added or deleted since the
     * last call. While active is set, the button is disabled and faded to 45% opacity.
     */
    public void updatePreviewState() {
        int count = listFrameFiles().size();
        ImageButton previewButton = this.previewButton;
        // With frames present, the description gains the count, for example ". В подборке: 3" for
        // three files; with none, only the base text is used.
        previewButton.setContentDescription(new StringBuilder("Снять ракурс для PDF").append(count == 0 ? "" : ". В подборке: " + count).toString());
        previewButton.setColorFilter(count == 0 ? 0xFF67717D : 0xFF6D36D9);
        previewButton.setEnabled(!active);
        previewButton.setAlpha(active ? 0.45f : 1f);
        TooltipCompat.setTooltipText(previewButton, "Снять ракурс для PDF");
        // The long-press listener is reinstalled on every state update.
        previewButton.setOnLongClickListener(new LongClickHandler(2, this));
    }

    /**
     * The frame overlay is shown only when the toggle itself is visible and the overlay's own
     * preferences have the show flag set; otherwise it is GONE. invalidate redraws it either way.
     */
    public void updateFrameToggle() {
        MainActivity activity = this.activity;
        ImageButton toggle = activity.findViewById(R.id.preview_pdf_frame_toggle);
        toggle.setSelected(prefs.getBoolean(PREF_FRAME_VISIBLE, false));
        toggle.setColorFilter(toggle.isSelected() ? 0xFF6D36D9 : 0xFF67717D);
        PreviewPdfFrameView frameView = activity.findViewById(R.id.preview_pdf_frame);
        frameView.setVisibility(toggle.getVisibility() != View.VISIBLE || !frameView.prefs.getBoolean(PREF_FRAME_VISIBLE, false) ? View.GONE : View.VISIBLE);
        frameView.invalidate();
    }

    /** Name used by the frame popup and the orientation spinner. */
    public void refreshFrameToggle() {
        updateFrameToggle();
    }

    /** Name used by the capture and export callbacks. */
    public void refreshPreviewButton() {
        updatePreviewState();
    }

    /** Shows a short message, unless the activity is already destroyed. */
    public void notifyUser(String message) {
        if (!activity.isDestroyed()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** A captured frame was written to the preview folder: the frame count on the button follows. */
    public void onSnapshotSaved() {
        updatePreviewState();
    }

    /** Ends a capture or export run; the caller has cleared {@link #active}, so the button is enabled again. */
    public void finish() {
        updatePreviewState();
    }

    /**
     * Builds the whole frame dialog from scratch on each call. It takes one snapshot of the frame
     * files, which feeds the header count, the cards and the save action. It skips all of this
     * when the activity is finishing or destroyed.
     */
    public void showFrameDialog() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog previous = this.dialog;
        if (previous != null) previous.dismiss();
        List<File> frames = listFrameFiles();
        Dialog dialog = new Dialog(activity);
        this.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(makeRoundedBackground(0xFFFFFFFF, 12));
        root.setPadding(dp(16), dp(8), dp(16), dp(12));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(makeLabel("Кадры для PDF · " + frames.size(), 16.0F, true), new LinearLayout.LayoutParams(0, dp(48), 1f));
        header.addView(makeIconButton(R.drawable.ic_converter_close, "Вернуться к модели", new DismissDialogAction2(dialog, 1)), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        LinearLayout modelView = new LinearLayout(activity);
        modelView.setOrientation(LinearLayout.VERTICAL);
        ScrollView modelViewsCard = new ScrollView(activity);
        modelViewsCard.addView(modelView);
        root.addView(modelViewsCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout settingsRow = new LinearLayout(activity);
        settingsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Replaced below by the thumbnail refresh once the frame cards exist.
        Ref.ObjectRef<Function0> refreshThumbnails = new Ref.ObjectRef<>();
        refreshThumbnails.element = new InitTask(1);
        ArrayList<AppCompatButton> paperButtons = new ArrayList<>();
        for (PaperSize size : PaperSize.entries) {
            AppCompatButton button = makeDialogButton(size.name(), false, new DialogActionTask(this, size, refreshThumbnails, paperButtons, 3));
            paperButtons.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(48));
            params.setMarginEnd(dp(4));
            settingsRow.addView(button, params);
        }
        // The paper buttons are added in entries order, which meets highlightPaperButtons'
        // precondition.
        highlightPaperButtons(paperButtons, this);
        Spinner spinner = new Spinner(activity);
        spinner.setContentDescription("Ориентация листов PDF");
        spinner.setAdapter(new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                ArraysKt.asList(new String[]{"Авто", "Книжная", "Альбомная"})));
        // The three labels must stay in the same order as the Orientation constants, because the
        // selection index is the enum ordinal.
        spinner.setSelection(orientation.ordinal());
        spinner.setOnItemSelectedListener(new OrientationSelectListener(this, refreshThumbnails));
        settingsRow.addView(spinner, new LinearLayout.LayoutParams(0, dp(48), 1f));
        modelView.addView(settingsRow);
        LinearLayout cardView = new LinearLayout(activity);
        cardView.setOrientation(LinearLayout.HORIZONTAL);
        // Shared by the thumbnail refresh and the dismiss handler; each card's image is paired
        // with its file so the refresh can fill it.
        ArrayList<Object> thumbnailResources = new ArrayList<>();
        ArrayList<Pair<File, ImageView>> frameViews = new ArrayList<>();
        int index = 0;
        for (File frame : frames) {
            // Numbering starts at 1 and matches the card's position in the sorted list, and the
            // same number appears in the delete button's description.
            index++;
            FrameLayout card = new FrameLayout(activity);
            card.setBackground(makeRoundedBackground(0xFFF4F5F7, 8));

            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("Настроить обрезку ракурса " + index);
            image.setFocusable(true);
            image.setOnClickListener(new app.viewer.ActionClickListener(this, 10, frame));
            frameViews.add(new Pair<>(frame, image));
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The 24 dp bottom margin leaves room for the number label placed at the card's bottom
            // center.
            imageParams.setMargins(dp(6), dp(6), dp(6), dp(24));
            card.addView(image, imageParams);

            TextView numberView = makeLabel(String.valueOf(index), 12.0F, false);
            card.addView(numberView, new FrameLayout.LayoutParams(dp(32), dp(24), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            ImageButton deleteButton = makeIconButton(R.drawable.ic_inspector_delete, "Удалить ракурс " + index, new DragCommand(frame, 15, this));
            deleteButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x226F32D2), makeRoundedBackground(0xFFFFFFFF, 8), null));
            card.addView(deleteButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(144), dp(144));
            cardParams.setMarginEnd(dp(8));
            cardView.addView(card, cardParams);
        }

        // Now that every image view exists, the holder switches to the real refresh, and one call
        // fills the thumbnails for the current settings.
        Function0 attachedFrame = new DialogCallbackAction(thumbnailResources, frameViews, this, 5);
        refreshThumbnails.element = attachedFrame;
        attachedFrame.invoke();
        // With no frames, the card row shows a hint label instead, and the save button below stays
        // disabled.
        if (frames.isEmpty()) cardView.addView(makeLabel("Добавьте ракурс модели", 14.0F, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(100)));
        HorizontalScrollView cardScroll = new HorizontalScrollView(activity);
        cardScroll.setHorizontalScrollBarEnabled(false);
        cardScroll.addView(cardView);
        LinearLayout.LayoutParams cardScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardScrollParams.topMargin = dp(12); cardScrollParams.bottomMargin = dp(8);
        modelView.addView(cardScroll, cardScrollParams);
        LinearLayout actions = new LinearLayout(activity);
        AppCompatButton add = makeDialogButton("Ещё ракурс", false, new DismissDialogAction2(dialog, 0));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(0, dp(48), 1f);
        addParams.setMarginEnd(dp(8));
        actions.addView(add, addParams);
        AppCompatButton save = makeDialogButton("Сохранить PDF", true, new DialogCallbackAction(this, frames, dialog, 6));
        save.setEnabled(!frames.isEmpty());
        actions.addView(save, new LinearLayout.LayoutParams(0, dp(48), 1f));
        root.addView(actions);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // The transparent window background lets the root's rounded white shape show its corners.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DismissHandler(thumbnailResources, this, dialog, 1));
        dialog.show();
        Rect displayFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        // The width is the visible display width minus 24 dp, capped at 640 dp. For example, at
        // density 2.625 on a 1080 px display, 1080 - 63 = 1017 is below 1680, so the width is 1017
        // px.
        int dialogWidth = Math.min(displayFrame.width() - dp(24), dp(640));
        // The height limit is the visible height minus 24 dp, but never below 180 dp. The root is
        // then measured at the exact width, with that limit as AT_MOST.
        int maxDialogHeight = Math.max(displayFrame.height() - dp(24), dp(180));
        root.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxDialogHeight, View.MeasureSpec.AT_MOST));
        Window dialogWindow = dialog.getWindow();
        // The window takes the measured content height when it fits, so a short dialog is not
        // stretched to the full limit. A longer one stops at the limit and its middle section
        // scrolls.
        if (dialogWindow != null) dialogWindow.setLayout(dialogWidth, Math.min(root.getMeasuredHeight(), maxDialogHeight));
    }

    /**
     * A primary button gets the dark fill and white text; the others get the light fill and dark
     * text.
     */
    public AppCompatButton makeDialogButton(String text, boolean primary, Function0 action) {
        MainActivity activity = this.activity;
        AppCompatButton button = new AppCompatButton(activity, null);
        button.setText(text); button.setTextSize(13.0F); button.setAllCaps(false);
        Typeface typeface = ResourcesCompat.getFont(activity, R.font.inter_semibold);
        if (typeface == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        button.setTypeface(typeface);
        // Both minimum widths are cleared so the 52 dp paper buttons and the weighted action
        // buttons can be narrower than the button style's default minimum.
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(8), 0, dp(8), 0);
        // Clearing the tint list keeps the AppCompat background tint from recoloring the custom
        // rounded drawable set next.
        button.setBackgroundTintList(null);
        button.setBackground(makeRoundedBackground(primary ? 0xFF202329 : 0xFFF4F5F7, 8));
        // A null state list animator removes the default press elevation animation; taps run the
        // action through ClickAction.
        button.setTextColor(primary ? Color.WHITE : 0xFF202329); button.setStateListAnimator(null); button.setOnClickListener(new ClickAction(6, action)); return button;
    }

}
