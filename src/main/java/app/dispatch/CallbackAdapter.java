package app.dispatch;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.lifecycle.l0_2;
import androidx.lifecycle.q0_2;

import app.ar3.FullscreenPreview;
import app.ifc.ConversionController;
import v1.g_2;

import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

import java.util.List;

import n.w_2;

import app.ui.anim.p0_2;
import app.ui.anim.x1_2;

/**
 * One adapter for several callback interfaces. type picks the branch in a, and each method casts
 * target to the class it expects.
 */
public final class CallbackAdapter implements u1.c_2, d.b_2, u0.q_2, v0.d_2 {
    public final int type;
    public final Object target;

    public CallbackAdapter(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void a(Object value) {
        switch (this.type) {
            case 1:
                ConversionController controller = (ConversionController) this.target;
                Uri uri = (Uri) value;
                if (uri != null) {
                    controller.onFilePicked(uri);
                }
                break;
            default:
                QRCodeGeneratorActivity activity = (QRCodeGeneratorActivity) this.target;
                Uri uri2 = (Uri) value;
                List pendingMarkers = activity.pendingMarkers;
                // Markers are taken and cleared before the check. A null uri or a missing license
                // discards them, so they serve one pick only.
                activity.pendingMarkers = null;
                if (uri2 != null && pendingMarkers != null && activity.isLicensed()) {
                    activity.setBusy(true);
                    n6.u_2.j(q0_2.a(activity), null, new l0_2(activity, uri2, pendingMarkers, null, 7), 3);
                    break;
                }
                break;
        }
    }

    public boolean b(n3.l_2 inputContentInfo, int flags, Bundle bundle) {
        w_2 view = (w_2) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // Flag bit 1 asks for a read grant. If requestPermission fails, the content is refused
        // with false.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                ((x0.g_2) inputContentInfo.b).d();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) ((x0.g_2) inputContentInfo.b).b();

            // The caller's bundle is copied, never changed, before the info is added.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }

            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }

        x0.g_2 source = (x0.g_2) inputContentInfo.b;

        ClipData clipData = new ClipData(source.a(), new ClipData.Item(source.c()));
        u0.d_2 dataBuilderCompat;
        // From API 31 a different builder is used. Both get the same ClipData and source value 2.
        if (sdkInt >= 31) {
            dataBuilderCompat = new n3.l_2(clipData, 2);
        } else {
            u0.e_2 dataBuilderCompatImpl = new u0.e_2();
            dataBuilderCompatImpl.b = clipData;
            dataBuilderCompatImpl.c = 2;
            dataBuilderCompat = dataBuilderCompatImpl;
        }
        dataBuilderCompat.d(source.e());
        dataBuilderCompat.setExtras(bundle);

        return p0_2.h(view, dataBuilderCompat.build()) == null;
    }

    @Override
    public u1.d_2 c(u1.b_2 configuration) {
        Context context = (Context) this.target;
        String name = configuration.b;
        j0.d_2 callback = configuration.c;
        e6.j.e(callback, "callback");
        // A null or empty name is rejected before any helper is built.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new g_2(context, name, callback, true, true);
    }

    @Override
    public x1_2 k(View view, x1_2 insets) {
        FullscreenPreview fullscreenPreview = (FullscreenPreview) this.target;
        e6.j.e(view, "<unused var>");
        k0.c_2 insetsCompat = insets.a.f(128);
        e6.j.d(insetsCompat, "getInsets(...)");
        View view2 = fullscreenPreview.container;
        boolean z = fullscreenPreview.fullscreen;
        // Outside fullscreen all padding is zero. The insets are returned as received.
        view2.setPadding(
                z ? insetsCompat.a : 0,
                z ? insetsCompat.b : 0,
                z ? insetsCompat.c : 0,
                z ? insetsCompat.d : 0
        );
        return insets;
    }
}
