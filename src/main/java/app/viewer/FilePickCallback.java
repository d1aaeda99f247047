/*
 * Serves as both the file picker's result callback and the splash screen's exit listener for one
 * MainActivity. A picked file is routed by the extension of its trimmed display name: ".ifc" goes
 * to the session's conversion options and ".glb" to direct model loading, with the case ignored.
 * On splash exit the splash view fades out when animation is possible and is removed at once
 * otherwise.
 */
package app.viewer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.example.bim_inspector.MainActivity;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import app.ui.anim.AnimatorEndListener;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import app.ifc.ConversionController;
import kotlin.text.StringsKt;

/**
 * Handles the result of the file picker. A null Uri means nothing was picked and is ignored.
 * Also the splash screen's exit-animation listener.
 */
public final class FilePickCallback implements ActivityResultCallback, SplashScreen.OnExitAnimationListener {
    public final MainActivity activity;

    public FilePickCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
	  Uri uri = (Uri) result;
	  if (uri != null) {
		 MainActivity host = this.activity;
		 // resolveFileName may return null, and a null name matches neither extension, so nothing
		 // happens.
		 String name = host.resolveFileName(uri);
		 String trimmedName = null;
		 if (name != null) {
			trimmedName = StringsKt.trim(name).toString();
		 }
    
		 // The third argument true makes the match ignore case, so "Model.IFC" is routed here too.
		 if (trimmedName != null && StringsKt.endsWith(trimmedName, ".ifc", true)) {
			ConversionController conversion = host.sessionHelper;
			if (conversion == null) {
			   Intrinsics.throwUninitializedPropertyAccessException("sessionHelper");
			   throw null;
			}
			ConversionController.showOptions(conversion, uri, trimmedName, null, 4);
		 } else if (trimmedName != null && StringsKt.endsWith(trimmedName, ".glb", true)) {
			MainActivity.loadModelFromUri(host, uri, null, null, null, 54);
		 }
	  }
    }

    @Override
    public void onSplashScreenExit(SplashScreenViewProvider provider) {
        fadeOutAndDismiss(provider);
    }
        
    public void fadeOutAndDismiss(SplashScreenViewProvider mediaStoreEntry) {
       Activity host = this.activity;
       // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices skip that
       // check; a finishing or destroyed activity, or animators turned off, removes the splash
       // view without animating.
       if (!host.isFinishing() && !host.isDestroyed() && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled())) {
          View entryView = mediaStoreEntry.getView();
          Ref.BooleanRef dismissed = new Ref.BooleanRef();
          // Fades the splash view's alpha from 1 to 0 over 120 ms.
          ObjectAnimator animator = ObjectAnimator.ofFloat(entryView, View.ALPHA, new float[]{1.0F, 0.0F});
          animator.setDuration(120L);
          // The listener receives the provider and a shared BooleanRef flag, so it is the
          // listener, not this method, that handles the end of the fade.
          animator.addListener(new AnimatorEndListener(dismissed, 2, mediaStoreEntry));
          animator.start();
       } else {
          // Removes the splash view straight away when the fade is skipped.
          mediaStoreEntry.remove();
       }

    }
}
