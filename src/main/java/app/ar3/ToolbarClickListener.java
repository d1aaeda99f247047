/*
 * Routes a click to one of thirteen actions on the AR placement activity, chosen by the actionId
 * fixed at construction; any other id runs the position-edit calibration step. Most branches read
 * and change public state on the activity, such as mode, targetFound, modelHidden and the model
 * renderer. Work that must touch the AR or render state is queued onto the GL thread through the
 * surface view. The opacity and section-cut branches build their popup content on the spot and
 * share mutable Ref holders with the listeners they attach, so later clicks and slider moves see
 * one shared selection flag and value. The stored popup reference lets a second click on the same
 * button close the popup.
 */
package app.ar3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.dispatch.DispatchRunnable;
import app.license.LicenseManager;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.ar.core.Anchor;
import com.google.ar.core.Config;
import com.google.ar.core.Session;

import scene.InitTask;
import scene.LocalArSession;

import java.util.Set;

import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Handles clicks on the controls of the AR placement screen; actionId selects the control.
 */
public final class ToolbarClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick: 0 to 12 each have their own case, and every other value,
     * including negatives, falls to the default branch.
     */
    public final int actionId;
    /**
     * Every branch reads or changes this activity, so one instance serves one screen.
     */
    public final ARPlacementActivity activity;

    /**
     * Several instances with different ids can share one activity, one per control.
     */
    public ToolbarClickListener(ARPlacementActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0: {
                ARPlacementActivity activity = this.activity;
                // The record button state is refreshed before its enabled flag is read, so the
                // save prompt follows the current conditions rather than the last refresh.
                activity.updateRecordButton();
                View recordButton = activity.sceneRecordButton;
                if (recordButton.isEnabled()) {
                    // The save prompt appears only when the refreshed button is enabled and the
                    // controller exists; otherwise the click does nothing.
                    PlacementSavePanel savePanel = activity.scanController;
                    if (savePanel != null) {
                        savePanel.showSavePrompt();
                    }
                }

                return;
            }
            case 1: {
                ARPlacementActivity activity = this.activity;
                // The placement state is reset on the UI thread first, and the follow-up task then
                // runs later on the GL render thread through queueEvent.
                activity.resetPlacementState();
                GLSurfaceView surfaceView = activity.glSurfaceView;
                surfaceView.queueEvent(new ARPlacementTask(activity, 16));
                return;
            }
            case 2: {
                ARPlacementActivity activity = this.activity;
                // QR editing can be toggled only in calibration mode while no anchor is pending;
                // in any other state the click is ignored.
                if (activity.mode == PlacementMode.CALIBRATION && activity.pendingAnchor.get() == null) {
                    activity.qrEditing ^= true;
                    // After the flag flips, the button, the instruction text and the rotation are
                    // refreshed in turn, so the overlay is laid out again for the new mode with
                    // its current rotation.
                    activity.updateQrEditButton();
                    TextView instruction = activity.tvInstruction;
                    instruction.setText(activity.getQrInstructionText());
                    OverlayLabelLayout layoutController = activity.uiLayoutController;
                    if (layoutController != null) {
                        layoutController.applyRotation(layoutController.getRotation());
                    }
                }

                return;
            }
            case 3: {
                ArSessionController sessionController = this.activity.arSessionManager;
                Session session = sessionController.arSession;
                // With no AR session the flash click does nothing.
                if (session != null) {
                    try {
                        Config config = session.getConfig();
                        // The flag is flipped only after the config is applied, and the icon is chosen
                        // from the flipped value.
                        boolean flashOn = !sessionController.flashOn;
                        if (flashOn) {
                            config.setFlashMode(Config.FlashMode.TORCH);
                        } else {
                            config.setFlashMode(Config.FlashMode.OFF);
                        }

                        // If configure throws, control jumps to the catch, so the flag and the
                        // icon keep their old values and stay in step with the session.
                        session.configure(config);
                        sessionController.flashOn = flashOn;
                        sessionController.activity.setFlashIcon(sessionController.flashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
                    } catch (Exception e) {
                        // Errors while switching the flash are ignored.
                    }
                }

                return;
            }
            case 4: {
                ARPlacementActivity activity = this.activity;
                // When no target is found yet, any old anchor is detached, the frame counter is
                // zeroed and a new plane search starts. When a target is found, placement is
                // requested only if the model settings are active; otherwise nothing happens.
                if (!activity.targetFound) {
                    Anchor anchor = activity.modelAnchor;
                    if (anchor != null) {
                        // Detaching releases the anchor in the AR session, and clearing the field
                        // afterwards keeps a detached anchor from being reused.
                        anchor.detach();
                    }

                    activity.modelAnchor = null;
                    activity.targetFound = false;
                    activity.frameCounter = 0;
                    activity.requestInitialPlane();
                } else if (activity.modelSettings.active) {
                    activity.requestPlacement();
                }

                return;
            }
            case 5: {
                ARPlacementActivity activity = this.activity;
                activity.requestPlacement();
                return;
            }
            case 6: {
                ARPlacementActivity activity = this.activity;
                activity.setPlanMode(true);
                return;
            }
            case 7: {
                ARPlacementActivity activity = this.activity;
                // The checks run in priority order: calibration mode always exits QR mode, then
                // users without Pro access get the Pro feature dialog, and only then can the
                // binding sheet open.
                if (activity.mode == PlacementMode.CALIBRATION) {
                    activity.exitQrMode();
                } else if (!activity.proAccess) {
                    ModelAxisDialogs.showProFeatureDialog(activity, "Привязка модели", true);
                } else if (activity.targetFound && !activity.isCloudActive() && !activity.planeMode && !activity.isAdjusting) {
                    LocalArSession cloudSession = activity.cloudSession;
                    if ((cloudSession == null || !cloudSession.isBusy()) && !activity.modelHidden) {
                        InfoSheetDialog sheet = new InfoSheetDialog(activity, "Привязка модели", R.drawable.ic_inspector_qr);
                        // Both rows share one callback type, and the trailing 0 or 1 tells the
                        // callback which binding method was picked.
                        sheet.contentLayout.addView(sheet.createClickableRow("По QR-маркерам", null, new DialogActionCallback(sheet, activity, 0)));
                        sheet.contentLayout.addView(sheet.createClickableRow("По элементам", "PRO · экспериментально · требуется Depth", new DialogActionCallback(sheet, activity, 1)));
                        sheet.show();
                    }
                }

                return;
            }
            case 8: {
                ARPlacementActivity activity = this.activity;
                activity.showSettingsDialog();
                return;
            }
            case 9: {
                // Opens the binder with no starting item and an init task built with mode 1.
                this.activity.modelBinder.show(null, new InitTask(1));
                return;
            }
            case 10: {
                PlacementPopup opacityPopup = this.activity.opacityController;
                PopupWindow existing = opacityPopup.popup;
                // A popup that is still showing is closed, so the button works as a toggle.
                if (existing != null && existing.isShowing()) {
                    opacityPopup.dismissPopup();
                } else {
                    ModelRenderer renderer = opacityPopup.panel.activity.modelRenderer;
                    if (renderer != null) {
                        Set selectedIds = selectionOf(renderer);
                        // With a selection whose visible elements are all hidden, the popup does
                        // not open; it opens when nothing is selected or some selected element is
                        // visible.
                        if (selectedIds.isEmpty() || !renderer.allVisibleHidden()) {
                            // The flag sits in a Ref holder because the two scope buttons and the
                            // slider listener share it and change it after this method returns.
                            Ref.BooleanRef hasSelection = new Ref.BooleanRef();
                            hasSelection.element = !selectedIds.isEmpty();
                            // With no selection the slider starts at the last value used for the
                            // whole model; otherwise it starts at the renderer's average opacity.
                            float currentOpacity = selectedIds.isEmpty() ? opacityPopup.lastSliderValue : renderer.averageOpacity();
                            View rootView = opacityPopup.activity.findViewById(android.R.id.content);
                            View anchorView = opacityPopup.activity.findViewById(R.id.btn_transparency);
                            Rect visibleFrame = new Rect();
                            rootView.getWindowVisibleDisplayFrame(visibleFrame);
                            // The width is the smaller of 300 dp and the visible frame minus 32
                            // dp, but at least 160 dp: a 360 dp frame gives 300 dp, and a 180 dp
                            // frame gives 148 dp, which is then raised to 160 dp.
                            int popupWidth = Math.min(opacityPopup.dpToPx(300), visibleFrame.width() - opacityPopup.dpToPx(32));
                            int minWidth = opacityPopup.dpToPx(160);
                            if (popupWidth < minWidth) {
                                popupWidth = minWidth;
                            }

                            TextView valueLabel = new TextView(opacityPopup.activity);
                            valueLabel.setTextSize(18.0F);
                            valueLabel.setTextColor(-14671063);
                            Context context = valueLabel.getContext();
                            Typeface typeface = ResourcesCompat.getFont(context, R.font.inter_bold);
                            if (typeface == null) {
                                // A missing font aborts the popup with an exception before
                                // anything is shown.
                                throw new IllegalArgumentException("Required value was null.");
                            }

                            valueLabel.setTypeface(typeface);
                            float percent = currentOpacity * 100;
                            // The opacity fraction is shown as a whole percent: 0.456 becomes
                            // 45.6, which rounds to "46 %".
                            valueLabel.setText(MathKt.roundToInt(percent) + " %");
                            // Empty until the slider is created further down; the button listeners
                            // reach the slider only through this holder, after the popup is built.
                            Ref.ObjectRef sliderRef = new Ref.ObjectRef();
                            TextView titleLabel = new TextView(opacityPopup.activity);
                            titleLabel.setText(hasSelection.element ? "Выбрано: " + selectedIds.size() : "Видимость модели");
                            titleLabel.setTextSize(14.0F);
                            titleLabel.setTextColor(-9997955);
                            MaterialButton wholeModelBtn = new MaterialButton(opacityPopup.activity, null);
                            wholeModelBtn.setText("Вся модель");
                            MaterialButton selectionBtn = new MaterialButton(opacityPopup.activity, null);
                            selectionBtn.setText(selectedIds.isEmpty() ? "Выбранные" : "Выбранные (" + selectedIds.size() + ")");
                            selectionBtn.setEnabled(!selectedIds.isEmpty());
                            wholeModelBtn.setOnClickListener(new ButtonClickListener(hasSelection, renderer, opacityPopup, sliderRef, valueLabel, titleLabel, selectedIds, wholeModelBtn, selectionBtn, 0));
                            selectionBtn.setOnClickListener(new ButtonClickListener(hasSelection, renderer, opacityPopup, sliderRef, valueLabel, titleLabel, selectedIds, wholeModelBtn, selectionBtn, 1));
                            // Sets the initial look of the two scope buttons from the current
                            // selection flag.
                            PlacementPopup.styleButtons(wholeModelBtn, hasSelection, selectionBtn, opacityPopup);

                            LinearLayout column = new LinearLayout(opacityPopup.activity);
                            column.setOrientation(1);
                            column.setPadding(opacityPopup.dpToPx(20), opacityPopup.dpToPx(16), opacityPopup.dpToPx(20), opacityPopup.dpToPx(8));
                            GradientDrawable background = new GradientDrawable();
                            background.setColor(-218564101);
                            background.setCornerRadius(opacityPopup.dpToPx(16));
                            background.setStroke(opacityPopup.dpToPx(1), -2104344);
                            column.setBackground(background);
                            LinearLayout header = new LinearLayout(opacityPopup.activity);
                            header.setGravity(16);
                            header.addView(titleLabel, new LinearLayout.LayoutParams(0, -2, 1.0F));
                            header.addView(valueLabel);
                            column.addView(header, new LinearLayout.LayoutParams(-1, -2));
                            LinearLayout segRow = new LinearLayout(opacityPopup.activity);
                            segRow.addView(wholeModelBtn, new LinearLayout.LayoutParams(0, opacityPopup.dpToPx(48), 1.0F));
                            LinearLayout.LayoutParams segParams = new LinearLayout.LayoutParams(0, opacityPopup.dpToPx(48), 1.0F);
                            segParams.setMarginStart(opacityPopup.dpToPx(6));
                            segRow.addView(selectionBtn, segParams);
                            LinearLayout.LayoutParams segWrapParams = new LinearLayout.LayoutParams(-1, -2);
                            segWrapParams.topMargin = opacityPopup.dpToPx(6);
                            column.addView(segRow, segWrapParams);

                            Slider slider = new Slider(opacityPopup.activity);
                            sliderRef.element = slider;
                            slider.setContentDescription("Видимость модели: 0 - скрыта, 100 - полностью видна");
                            slider.setValueFrom(0.0F);
                            slider.setValueTo(100.0F);
                            slider.setStepSize(1.0F);
                            // The slider works in whole percent from 0 to 100 with step 1, so the
                            // rounded percent is clamped into that range before it is set.
                            slider.setValue(RangesKt.coerceIn(MathKt.roundToInt(percent), 0.0F, 100.0F));
                            // Label behavior 2 is the Material Slider constant for no floating
                            // value label; the header text shows the value instead.
                            slider.setLabelBehavior(2);
                            slider.setTickVisible(false);
                            slider.setTrackHeight(opacityPopup.dpToPx(5));
                            slider.setThumbRadius(opacityPopup.dpToPx(9));
                            slider.setHaloRadius(opacityPopup.dpToPx(19));
                            slider.setTrackActiveTintList(ColorStateList.valueOf(-9619751));
                            slider.setTrackInactiveTintList(ColorStateList.valueOf(1113880465));
                            slider.setThumbTintList(ColorStateList.valueOf(-1));
                            slider.setHaloTintList(ColorStateList.valueOf(553648127));
                            // Slider changes go through this listener, which shares the selection
                            // flag, value label, renderer and selected ids with the scope buttons.
                            SectionSliderListener sliderListener = new SectionSliderListener(hasSelection, opacityPopup, valueLabel, renderer, selectedIds);
                            slider.addOnChangeListener(sliderListener);
                            column.addView(slider, new LinearLayout.LayoutParams(-1, opacityPopup.dpToPx(52)));
                            // The width is measured EXACTLY (1073741824) and the height
                            // UNSPECIFIED (0), so the measured height fits the content at the
                            // chosen width and becomes the window height.
                            column.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                            int measuredHeight = column.getMeasuredHeight();
                            // A focusable window that is touchable outside closes when the user
                            // taps elsewhere.
                            PopupWindow popupWindow = new PopupWindow(column, popupWidth, measuredHeight, true);
                            popupWindow.setOutsideTouchable(true);
                            popupWindow.setClippingEnabled(true);
                            if (Build.VERSION.SDK_INT >= 29) {
                                popupWindow.setIsLaidOutInScreen(true);
                            }

                            // The rounded background comes from the column, so the window's own
                            // background is transparent; a background drawable also lets the
                            // outside touch close the popup.
                            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                            popupWindow.setElevation(opacityPopup.dpToPx(8));
                            popupWindow.setOnDismissListener(new DismissListener(opacityPopup, popupWindow, 1));
                            // The popup is stored so the next click on the button finds it showing
                            // and closes it; the dismiss listener clears the stored state.
                            opacityPopup.popup = popupWindow;
                            // Positioning is posted to the root view so it runs after the current
                            // frame, using the frame, anchor and measured size found here.
                            rootView.post(new PopupPositioner(opacityPopup, popupWindow, rootView, anchorView, visibleFrame, popupWidth, measuredHeight));
                        }
                    }
                }

                return;
            }
            case 11: {
                ARPlacementActivity activity = this.activity;
                // The opacity popup is closed first, so the two popups never show at the same
                // time.
                activity.opacityController.dismissPopup();
                SectionCutPopup sectionPopup = activity.getAnchorTracker();
                PopupWindow existing = sectionPopup.popupWindow;
                if (existing != null && existing.isShowing()) {
                    sectionPopup.dismiss();
                } else if (new LicenseManager(sectionPopup.context).getLicenseStatus().getHasProAccess()) {
                    ModelRenderer renderer = sectionPopup.sectionState.activity.modelRenderer;
                    if (renderer != null) {
                        View rootView = sectionPopup.context.findViewById(android.R.id.content);
                        ImageButton sectionButton = (ImageButton) sectionPopup.context.findViewById(R.id.btn_section);
                        Rect visibleFrame = new Rect();
                        rootView.getWindowVisibleDisplayFrame(visibleFrame);
                        Set selectedSectionIds = selectionOf(renderer);
                        Ref.BooleanRef hasSectionSelection = new Ref.BooleanRef();
                        // A selection counts only when the renderer is initialized and the
                        // selection is not empty.
                        hasSectionSelection.element = renderer.initialized && !selectedSectionIds.isEmpty();
                        Ref.FloatRef cutDistance = new Ref.FloatRef();
                        // The cut distance sits in a Ref holder shared by the slider, the scope
                        // buttons and the reset label, so each sees the latest value; it starts
                        // from the renderer's section settings.
                        cutDistance.element = renderer.sectionSettings.distance;

                        LinearLayout column = new LinearLayout(sectionPopup.context);
                        column.setOrientation(1);
                        column.setPadding(sectionPopup.dpToPx(16), sectionPopup.dpToPx(14), sectionPopup.dpToPx(16), sectionPopup.dpToPx(6));
                        column.setTag("ar_section_controls");
                        GradientDrawable background = new GradientDrawable();
                        background.setColor(-218564101);
                        background.setCornerRadius(sectionPopup.dpToPx(16));
                        background.setStroke(sectionPopup.dpToPx(1), -2104344);
                        column.setBackground(background);
                        TextView cutLabel = SectionCutPopup.createLabel(sectionPopup, "");
                        // The label text is filled from the shared distance, not from the empty
                        // string it was created with.
                        SectionCutPopup.updateCutLabel(cutLabel, cutDistance);
                        column.addView(cutLabel);

                        LinearLayout selectionRow = new LinearLayout(sectionPopup.context);
                        selectionRow.setOrientation(0);
                        MaterialButton wholeModelBtn = new MaterialButton(sectionPopup.context, null);
                        wholeModelBtn.setText("Вся модель");
                        MaterialButton selectedSectionBtn = new MaterialButton(sectionPopup.context, null);
                        selectedSectionBtn.setText(selectedSectionIds.isEmpty() ? "Выбранные" : "Выбранные (" + selectedSectionIds.size() + ")");
                        selectedSectionBtn.setEnabled(!selectedSectionIds.isEmpty());
                        // One listener class serves both scope buttons; the trailing 0 or 1 picks
                        // the whole model or the selection.
                        ToggleClickListener wholeModelListener = new ToggleClickListener(hasSectionSelection, wholeModelBtn, selectedSectionBtn, sectionPopup, cutDistance, sectionButton, cutLabel, renderer, selectedSectionIds, 0);
                        wholeModelBtn.setOnClickListener(wholeModelListener);
                        ToggleClickListener selectedListener = new ToggleClickListener(hasSectionSelection, wholeModelBtn, selectedSectionBtn, sectionPopup, cutDistance, sectionButton, cutLabel, renderer, selectedSectionIds, 1);
                        selectedSectionBtn.setOnClickListener(selectedListener);
                        SectionCutPopup.styleToggleButtons(wholeModelBtn, hasSectionSelection, selectedSectionBtn, sectionPopup);
                        selectionRow.addView(wholeModelBtn, new LinearLayout.LayoutParams(0, sectionPopup.dpToPx(48), 1.0F));
                        LinearLayout.LayoutParams selectedParams = new LinearLayout.LayoutParams(0, sectionPopup.dpToPx(48), 1.0F);
                        selectedParams.setMarginStart(sectionPopup.dpToPx(6));
                        selectionRow.addView(selectedSectionBtn, selectedParams);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                        rowParams.topMargin = sectionPopup.dpToPx(6);
                        column.addView(selectionRow, rowParams);

                        Slider sectionSlider = new Slider(sectionPopup.context);
                        sectionSlider.setValueFrom(0.0F);
                        // The cut distance runs from 0 to 10 metres in 0.1 m steps, matching the
                        // slider's content description.
                        sectionSlider.setValueTo(10.0F);
                        sectionSlider.setValue(cutDistance.element);
                        sectionSlider.setStepSize(0.1F);
                        sectionSlider.setContentDescription("Срез от камеры, от 0 до 10 метров");
                        sectionSlider.setTickVisible(false);
                        sectionSlider.setLabelBehavior(2);
                        sectionSlider.setTrackActiveTintList(ColorStateList.valueOf(-9619751));
                        sectionSlider.setThumbTintList(sectionSlider.getTrackActiveTintList());
                        ValueChangeListener cutListener = new ValueChangeListener(sectionButton, cutLabel, hasSectionSelection, cutDistance, selectedSectionIds, sectionPopup, renderer);
                        sectionSlider.addOnChangeListener(cutListener);
                        column.addView(sectionSlider, new LinearLayout.LayoutParams(-1, sectionPopup.dpToPx(48)));

                        TextView reset = SectionCutPopup.createLabel(sectionPopup, "Сбросить срез");
                        reset.setGravity(17);
                        reset.setMinHeight(sectionPopup.dpToPx(44));
                        reset.setTextColor(-9619751);
                        reset.setFocusable(true);
                        // Resetting uses the same shared state as the slider, so the label, the
                        // button and the renderer are updated together.
                        PanelClickListener resetListener = new PanelClickListener(sectionButton, cutLabel, hasSectionSelection, cutDistance, selectedSectionIds, sectionPopup, renderer);
                        reset.setOnClickListener(resetListener);
                        column.addView(reset, new LinearLayout.LayoutParams(-1, -2));
                        // Width is the smaller of 300 dp and the visible frame minus 24 dp, with
                        // no minimum here; the height is unconstrained, and the window takes both
                        // measured sizes.
                        column.measure(View.MeasureSpec.makeMeasureSpec(Math.min(sectionPopup.dpToPx(300), visibleFrame.width() - sectionPopup.dpToPx(24)), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                        PopupWindow window = new PopupWindow(column, column.getMeasuredWidth(), column.getMeasuredHeight(), true);
                        window.setOutsideTouchable(true);
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        window.setElevation(sectionPopup.dpToPx(8));
                        if (Build.VERSION.SDK_INT >= 29) {
                            window.setIsLaidOutInScreen(true);
                        }

                        sectionPopup.popupWindow = window;
                        window.setOnDismissListener(new DismissListener(sectionPopup, window, 0));
                        int[] anchorLoc = new int[2];
                        // The button's screen position sets the vertical placement of the popup.
                        sectionButton.getLocationOnScreen(anchorLoc);
                        // Centered horizontally, above the section button, but not above the visible frame.
                        int xPos = visibleFrame.centerX() - column.getMeasuredWidth() / 2;
                        // Placed above the button with a 12 dp gap: at density 3 with the button
                        // top at y=1500 px and a 400 px popup, yPos = 1500 - 400 - 36 = 1064.
                        int yPos = anchorLoc[1] - column.getMeasuredHeight() - sectionPopup.dpToPx(12);
                        int minY = visibleFrame.top + sectionPopup.dpToPx(8);
                        // A popup that would rise past the frame top is pinned 8 dp below it; with
                        // the button at y=300 px in the same example, yPos would be -136 and is
                        // raised to frame top plus 24 px.
                        if (yPos < minY) {
                            yPos = minY;
                        }

                        // Gravity 51 is TOP|LEFT, so xPos and yPos are offsets from the window's
                        // top-left corner.
                        window.showAtLocation(rootView, 51, xPos, yPos);
                    }
                } else {
                    ModelAxisDialogs.showProFeatureDialog(sectionPopup.context, "Срезы модели", true);
                }

                return;
            }
            case 12: {
                ARPlacementActivity activity = this.activity;
                ModelRenderer renderer = activity.modelRenderer;
                // With a non-empty selection the click is handed to the GL thread as a renderer
                // command; only without a selection does it hide or show the whole model.
                if (renderer != null && !selectionOf(renderer).isEmpty()) {
                    GLSurfaceView surfaceView = activity.glSurfaceView;
                    surfaceView.queueEvent(new DispatchRunnable(renderer, 17, activity));
                } else {
                    activity.modelHidden ^= true;
                    activity.updateHideButton();
                    ModelRenderer currentRenderer = activity.modelRenderer;
                    if (currentRenderer != null) {
                        // Picking is turned off while the model is hidden, so hidden geometry
                        // cannot be selected.
                        currentRenderer.pickingAvailable = !activity.modelHidden;
                    }
                }

                return;
            }
            default: {
                ARPlacementActivity activity = this.activity;
                // Every id outside 0 to 12 ends up here.
                activity.handleAction(CalibrationStep.EDIT_POSITION);
                return;
            }
        }
    }

    /** The renderer's selection; a null selection reads as empty. */
    private static Set selectionOf(ModelRenderer renderer) {
        Set selection = renderer.selection;
        // Collections.emptySet is immutable and shared, so callers and listeners may only read the
        // returned set.
        return selection != null ? selection : java.util.Collections.emptySet();
    }
}
