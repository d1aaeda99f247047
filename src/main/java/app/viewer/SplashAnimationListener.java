/*
 * When the splash animation ends, the listener starts MainActivity with a zoom-in and fade-out
 * transition and finishes the splash screen, so Back does not return to it. An Android Animator
 * that is cancelled also calls onAnimationEnd, so a cancelled animation still navigates. The other
 * three callbacks only check that their argument is non-null.
 */
package app.viewer;

import android.animation.Animator;
import android.content.Intent;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.example.bim_inspector.SplashActivity;
import kotlin.jvm.internal.Intrinsics;

public final class SplashAnimationListener implements Animator.AnimatorListener {

    public final SplashActivity activity;
    public SplashAnimationListener(SplashActivity activity) {
        this.activity = activity;
    }

@Override
public final void onAnimationCancel(Animator animation) {
    Intrinsics.checkNotNullParameter(animation, "animation");
}

@Override
public final void onAnimationEnd(Animator animation) {
    Intrinsics.checkNotNullParameter(animation, "animation");
    SplashActivity splash = activity;
    splash.startActivity(new Intent(splash, MainActivity.class));
    // overridePendingTransition takes effect only when called right after startActivity or finish,
    // which is why it sits between the two.
    splash.overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
    splash.finish();
}

@Override
public final void onAnimationRepeat(Animator animation) {
    Intrinsics.checkNotNullParameter(animation, "animation");
}

@Override
public final void onAnimationStart(Animator animation) {
    Intrinsics.checkNotNullParameter(animation, "animation");
}

}
