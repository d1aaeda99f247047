/*
 * Thin static wrappers, each making a single platform or library call. f and g create a
 * WindowInsets.Builder, either empty or seeded from an existing WindowInsets. m, v, z, C and D
 * each set one insets category on a builder the caller passes in; they return nothing, so the
 * change lives only in that builder. The remaining methods mark a PopupWindow as laid out in
 * screen, save CoordinatorLayout styleable attribute data, and start a service in the foreground.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARVideoRecordingService;

abstract public class n0 {
  public static WindowInsets.Builder f() { return new WindowInsets.Builder(); }

  public static WindowInsets.Builder g(WindowInsets windowInsets) {
    return new WindowInsets.Builder(windowInsets);
  }

  public static void m(WindowInsets.Builder builder, Insets insets) {
    builder.setSystemWindowInsets(insets);
  }

  public static void v(WindowInsets.Builder builder, Insets insets) {
    builder.setStableInsets(insets);
  }

  public static void z(WindowInsets.Builder builder, Insets insets) {
    builder.setSystemGestureInsets(insets);
  }

  public static void C(WindowInsets.Builder builder, Insets insets) {
    builder.setMandatorySystemGestureInsets(insets);
  }

  public static void D(WindowInsets.Builder builder, Insets insets) {
    builder.setTappableElementInsets(insets);
  }

  public static void n(PopupWindow popupWindow) {
    popupWindow.setIsLaidOutInScreen(true);
  }

  public static void o(CoordinatorLayout coordinatorLayout, Context context, int[] attrs,
                                AttributeSet attrsSet, TypedArray a) {
    // Passes R.attr.coordinatorLayoutStyle as the default style attribute and 0 as the default
    // style resource, so the attribute data is recorded against the same defaults the layout is
    // styled with.
    coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attrsSet, a, R.attr.coordinatorLayoutStyle, 0);
  }

  public static void p(ARVideoRecordingService service, Notification notification) {
    // Posts the notification under id 4702 and declares the media-projection service type; the
    // platform rejects a type that is not declared for the service in its manifest.
    service.startForeground(4702, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
  }
}
