package app.viewer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.example.bim_inspector.MainActivity;

import app.result.ResultCallback;
import app.ar2.ArTools;
import app.ar.MediaStoreEntry;
import app.ui.anim.AnimatorEndListener;
import app.util2.BooleanRef;
import app.util2.Intrinsics;
import app.ifc.ConversionController;
import app.text.StringExt;
import app.text.StringUtils;

/**
 * Handles the result of the file picker. A null Uri means nothing was picked and is ignored.
 */
public final class FilePickCallback implements ResultCallback {
    public final MainActivity activity;

    public FilePickCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
	  Uri uri = (Uri) result;
	  if (uri != null) {
		 MainActivity host = this.activity;
		 String name = host.resolveFileName(uri);
		 String trimmedName = null;
		 // An unresolved name falls through both checks below, so the file is ignored.
		 if (name != null) {
			trimmedName = StringUtils.trim(name).toString();
		 }
    
		 // Only .ifc and .glb endings are acted on. Any other file is silently dropped.
		 if (trimmedName != null && StringExt.endsWith(trimmedName, ".ifc", true)) {
			ConversionController conversion = host.ifcConversion;
			// Accessing the conversion controller before it is set throws instead of continuing.
			if (conversion == null) {
			   Intrinsics.throwUninitializedPropertyAccessException("ifcConversion");
			   throw null;
			}
			ConversionController.showOptions(conversion, uri, trimmedName, null, 4);
		 } else if (trimmedName != null && StringExt.endsWith(trimmedName, ".glb", true)) {
			MainActivity.loadModelFromUri$default(host, uri, null, null, null, 54);
		 }
	  }
    }
        
    /**
     * Fades the entry out over 120 ms when the activity is alive and animations are on. Otherwise
     * it dismisses at once.
     */
    public void fadeOutAndDismiss(ArTools mediaStoreEntry) {
       MediaStoreEntry entry = (MediaStoreEntry)mediaStoreEntry.target;
       Activity host = this.activity;
       // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices skip that
       // check.
       if (!host.isFinishing() && !host.isDestroyed() && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled())) {
          ViewGroup entryView = entry.getView();
          BooleanRef dismissed = new BooleanRef();
          ObjectAnimator animator = ObjectAnimator.ofFloat(entryView, View.ALPHA, new float[]{1.0F, 0.0F});
          animator.setDuration(120L);
          animator.addListener(new AnimatorEndListener(dismissed, 2, mediaStoreEntry));
          animator.start();
       } else {
          entry.dismiss();
       }

    }
}
