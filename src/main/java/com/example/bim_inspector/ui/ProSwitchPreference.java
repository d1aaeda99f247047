/*
 * A switch preference that can be locked behind Pro access. While proLocked is set, binding greys
 * the title, dims the summary and disables the switch widget, and a tap opens the Pro feature
 * dialog for proFeatureKey instead of toggling. The settings screen sets proLocked and then calls
 * notifyChanged so the row is rebound with the new look.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import app.ar3.ModelAxisDialogs;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ProSwitchPreference extends SwitchPreferenceCompat {
    
    /**
     * Read on every bind and click. Changing it alone does not redraw the row, so follow it with
     * notifyChanged.
     */
    public boolean proLocked = false;
    /**
     * Passed unchanged to the Pro feature dialog when a locked row is tapped.
     */
    public String proFeatureKey = "";
    // The title without the PRO badge; SettingsActivity fills it on the first refresh.
    public String baseTitle = "";
    
    public ProSwitchPreference(Context context) {
        this(context, null);
    }
    
    public ProSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    // Disables the view and all its children while the feature is locked
    public static void updateEnabledState(ProSwitchPreference proSwitchPreference, View view) {
        // A view stays enabled only when the row is unlocked and the preference itself is enabled.
        // The same value is pushed depth-first into every descendant, so a nested switch follows
        // its container.
        view.setEnabled(!proSwitchPreference.proLocked && proSwitchPreference.isEnabled());
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                updateEnabledState(proSwitchPreference, child);
            }
        }
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Keeps the whole row fully opaque. Locking is shown through the title color and the
        // summary alpha rather than by fading the row.
        holder.itemView.setAlpha(1.0f);
        View titleView = holder.findViewById(android.R.id.title);
        TextView textView = null;
        if (titleView instanceof TextView) {
            textView = (TextView) titleView;
        }
        if (textView != null) {
            // One fixed ARGB color for locked titles and another for unlocked ones. A title view
            // that is missing or is not a TextView is left untouched.
            textView.setTextColor(proLocked ? -8089181 : -15258551);
        }
        View summaryView = holder.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setAlpha(proLocked ? 0.65f : 1.0f);
        }
        View widgetFrame = holder.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            // The widget frame holds the switch itself, so only it is disabled, while the row
            // keeps receiving clicks that lead to onClick.
            updateEnabledState(this, widgetFrame);
        }
    }
    
    // Public so the settings screen can redraw the row after changing proLocked.
    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    public void onClick() {
        // A locked preference shows the Pro offer instead of toggling
        if (proLocked) {
            Context context = getContext();
            ModelAxisDialogs.showProFeatureDialog(context, proFeatureKey, false);
        } else {
            super.onClick();
        }
    }
    
    public /* synthetic */ ProSwitchPreference(Context context, AttributeSet attributeSet, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // When bit value 2 is set in i, the attribute set counts as omitted and null is passed on
        // instead.
        this(context, (i & 2) != 0 ? null : attributeSet);
    }
}
