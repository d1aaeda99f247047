/*
 * Click handler for a pair of toggle buttons in the section cut popup. Mode 0 sets the shared
 * boolean to false; any other mode sets it to true. After the write, the handler restyles both
 * buttons and updates the cut button, label and renderer through SectionCutPopup's static helpers,
 * passing them the shared references.
 */
package app.ar3;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.Set;

import kotlin.jvm.internal.Ref;

public final class ToggleClickListener implements View.OnClickListener {
    public final int mode;

    /**
     * Shared boolean reference. Every listener built with the same reference sees each change, so
     * the toggle state lives in the reference, not in this object.
     */
    public final Ref.BooleanRef recordingState;

    public final MaterialButton primaryButton;
    public final MaterialButton secondaryButton;
    public final SectionCutPopup helper;
    /**
     * Float reference passed unchanged to updateCutButton; this class neither reads nor writes it.
     */
    public final Ref.FloatRef session;
    public final ImageButton toggleButton;
    public final TextView label;
    public final ModelRenderer panel;
    public final Set items;

    public ToggleClickListener(Ref.BooleanRef booleanRef, MaterialButton materialButton, MaterialButton materialButton2, SectionCutPopup sectionCutPopup, Ref.FloatRef overrideValue, ImageButton imageButton, TextView textView, ModelRenderer modelRenderer, Set set, int mode) {
        this.mode = mode;
        this.recordingState = booleanRef;
        this.primaryButton = materialButton;
        this.secondaryButton = materialButton2;
        this.helper = sectionCutPopup;
        this.session = overrideValue;
        this.toggleButton = imageButton;
        this.label = textView;
        this.panel = modelRenderer;
        this.items = set;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The flag is written before the helpers run so they style from the new value.
                this.recordingState.element = false;
                SectionCutPopup.styleToggleButtons(this.primaryButton, this.recordingState, this.secondaryButton, this.helper);
                SectionCutPopup.updateCutButton(this.toggleButton, this.label, this.recordingState, this.session, this.items, this.helper, this.panel);
                return;
            default:
                this.recordingState.element = true;
                SectionCutPopup.styleToggleButtons(this.primaryButton, this.recordingState, this.secondaryButton, this.helper);
                SectionCutPopup.updateCutButton(this.toggleButton, this.label, this.recordingState, this.session, this.items, this.helper, this.panel);
                return;
        }
    }
}
