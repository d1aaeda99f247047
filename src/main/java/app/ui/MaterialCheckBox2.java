/*
 * Checkbox that can tint its button with colors taken from the current theme.
 * setUseMaterialThemeColors applies or clears that tint, and onAttachedToWindow applies it again
 * when the flag is set but no tint is present. The tint list is built once per instance and stored
 * in tintList. It maps four enabled/checked state combinations to theme colors.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.example.bim_inspector.R;

import app.support.AppUtils;
import app.widget.CheckBoxBase;

import app.compat.CompoundButtonCompat;

public final class MaterialCheckBox2 extends CheckBoxBase {
   /**
    * Each row pairs two state attributes, and a negative value means the state must be absent; the
    * rows line up in order with the four entries of the colors array.
    */
   public static final int[][] ENABLED_CHECKED_STATES = new int[][]{{16842910, 16842912}, {16842910, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
   /**
    * Set only through setUseMaterialThemeColors; onAttachedToWindow reads it to decide whether to
    * restore the tint.
    */
   public boolean useMaterialThemeColors;
   public ColorStateList tintList;

   public MaterialCheckBox2(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public final void onAttachedToWindow() {
	  super.onAttachedToWindow();
	  // Only fills in a missing tint, so a tint list already set on the button is left alone.
	  if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
		this.setUseMaterialThemeColors(true);
	  }
    
   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
      } else {
         // Turning the flag off clears any tint, including one that was set some other way.
         CompoundButtonCompat.setButtonTintList(this, (ColorStateList)null);
      }
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      // The first call resolves the theme attributes and builds the list; later calls return the
      // stored one.
      if (this.tintList == null) {
         int[] colors = new int[]{0, 0, 0, 0};
         int attr = R.attr.colorControlActivated;
         MaterialCheckBox2 view = this;
         int primaryColor = AppUtils.resolveViewThemeDimension(view, attr);
         attr = R.attr.colorOnSurface;
         view = this;
         int colorOnSurface = AppUtils.resolveViewThemeDimension(view, attr);
         attr = R.attr.colorSurface;
         view = this;
         int colorSurface = AppUtils.resolveViewThemeDimension(view, attr);
         // The first row takes the activated color with factor 1.0; the other three take
         // colorOnSurface with factors 0.54, 0.38 and 0.38, and each is combined with colorSurface
         // through AppUtils.scaleColorAlpha.
         colors[0] = AppUtils.scaleColorAlpha(1.0F, colorSurface, primaryColor);
         colors[1] = AppUtils.scaleColorAlpha(0.54F, colorSurface, colorOnSurface);
         colors[2] = AppUtils.scaleColorAlpha(0.38F, colorSurface, colorOnSurface);
         colors[3] = AppUtils.scaleColorAlpha(0.38F, colorSurface, colorOnSurface);
         this.tintList = new ColorStateList(ENABLED_CHECKED_STATES, colors);
      }

      return this.tintList;
   }
}
