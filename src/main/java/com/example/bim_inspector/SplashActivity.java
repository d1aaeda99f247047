/*
 * Plays a splash animation on a single image and attaches a SplashAnimationListener to the whole
 * AnimatorSet. The image starts transparent at 0.3 scale, then fades in and grows to 1.8 scale. It
 * stays opaque for a while and then fades out.
 */
package com.example.bim_inspector;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.viewer.SplashAnimationListener;

public final class SplashActivity extends AppCompatActivity {
    public ImageView splashImage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A windowAnimations value of 0 gives the window no animation style. It is set before
        // super.onCreate so it is in place before the content is attached.
        getWindow().getAttributes().windowAnimations = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        View imageView = findViewById(R.id.splash_image);
        splashImage = (ImageView) imageView;
        // These start values match the first values of the animators below, so no full-size frame
        // shows before the set begins.
        splashImage.setAlpha(0.0f);
        splashImage.setScaleX(0.3f);
        splashImage.setScaleY(0.3f);
        ObjectAnimator showAlphaAnimation = ObjectAnimator.ofFloat(splashImage, "alpha", 0.0f, 1.0f);
        showAlphaAnimation.setDuration(1000L);
        showAlphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator showScaleXAnimation = ObjectAnimator.ofFloat(splashImage, "scaleX", 0.3f, 1.8f);
        showScaleXAnimation.setDuration(1500L);
        showScaleXAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator showScaleYAnimation = ObjectAnimator.ofFloat(splashImage, "scaleY", 0.3f, 1.8f);
        showScaleYAnimation.setDuration(1500L);
        showScaleYAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Keeps the image fully visible for a while before fading out
        ObjectAnimator holdAnimation = ObjectAnimator.ofFloat(splashImage, "alpha", 1.0f, 1.0f);
        holdAnimation.setDuration(3000L);
        ObjectAnimator hideAnimation = ObjectAnimator.ofFloat(splashImage, "alpha", 1.0f, 0.0f);
        hideAnimation.setDuration(800L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(showAlphaAnimation).with(showScaleXAnimation).with(showScaleYAnimation);
        // The hold is keyed to scaleX rather than alpha. The timeline is: fade-in 0–1000 ms,
        // scaling 0–1500 ms, hold 1500–4500 ms, then fade-out 4500–5300 ms.
        animatorSet.play(holdAnimation).after(showScaleXAnimation);
        animatorSet.play(hideAnimation).after(holdAnimation);
        animatorSet.start();
        animatorSet.addListener(new SplashAnimationListener(this));
    }

}
