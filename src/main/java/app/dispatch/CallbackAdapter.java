/*
 * Routes four callback interfaces through one class that stores an int and an Object. Activity
 * results use type to choose between handing a picked Uri to a ConversionController and opening a
 * PDF for a QRCodeGeneratorActivity. Keyboard content commits go to an edit text's receive-content
 * pipeline, the SQLite factory opens a framework helper in the no-backup directory, and window
 * insets pad a fullscreen preview container. Only onActivityResult reads type, so the other
 * callbacks depend only on target having the class they cast it to.
 */
package app.dispatch;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.Insets;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.l0_2;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import app.ar3.FullscreenPreview;
import app.ifc.ConversionController;

import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * One adapter for several callback interfaces. type picks the branch in onActivityResult, and each method casts
 * target to the class it expects.
 */
public final class CallbackAdapter implements SupportSQLiteOpenHelper.Factory, ActivityResultCallback, OnApplyWindowInsetsListener,
        InputConnectionCompat.OnCommitContentListener {
    /**
     * Only onActivityResult reads this: 1 selects the file-pick branch, and any other value
     * selects the PDF branch.
     */
    public final int type;
    /**
     * Each callback casts this without a check, so a target of the wrong class fails with
     * ClassCastException when that callback first fires.
     */
    public final Object target;

    public CallbackAdapter(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object value) {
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
                // The pending markers are taken and cleared before the checks, so a null result or
                // a missing license also discards them, and a later result cannot reuse them.
                List pendingMarkers = activity.pendingMarkers;
                activity.pendingMarkers = null;
                if (uri2 != null && pendingMarkers != null && activity.isLicensed()) {
                    activity.setBusy(true);
                    // The PDF work runs as a coroutine on the activity's lifecycle scope, so it is
                    // cancelled with that lifecycle; busy is set first and is not cleared here.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new l0_2().runOpenPdf(activity, uri2, pendingMarkers, continuation));
                    break;
                }
                break;
        }
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle bundle) {
        AppCompatEditText view = (AppCompatEditText) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // Bit 1 is the read-URI-permission grant flag, and a permission is requested only on API
        // 25 and above; a failed request rejects the commit with false.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) inputContentInfo.unwrap();

            // The caller's bundle is copied rather than changed before the framework
            // InputContentInfo is added under the extras key.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }

            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }

        InputContentInfoCompat source = inputContentInfo;

        ClipData clipData = new ClipData(source.getDescription(), new ClipData.Item(source.getContentUri()));
        // The builder picks the API 31 implementation itself. It gets the ClipData and source
        // value 2.
        ContentInfoCompat.Builder dataBuilderCompat = new ContentInfoCompat.Builder(clipData, 2);
        dataBuilderCompat.setLinkUri(source.getLinkUri());
        dataBuilderCompat.setExtras(bundle);

        // performReceiveContent returns the part that no receiver consumed, so true means the
        // whole payload was accepted, and any leftover reports failure to the keyboard.
        return ViewCompat.performReceiveContent(view, dataBuilderCompat.build()) == null;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        Context context = (Context) this.target;
        String name = configuration.name;
        SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        Intrinsics.checkNotNullParameter(callback, "callback");
        // A null name and an empty name both throw IllegalArgumentException before any helper is
        // built.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        // The new configuration keeps only the context, name and callback and forces
        // noBackupDirectory, so any other settings on the incoming configuration are dropped.
        return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(name).callback(callback).noBackupDirectory(true).build());
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        FullscreenPreview fullscreenPreview = (FullscreenPreview) this.target;
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        // 128 is the display-cutout type in WindowInsetsCompat.Type.
        Insets insetsCompat = insets.getInsets(128);
        Intrinsics.checkNotNullExpressionValue(insetsCompat, "getInsets(...)");
        View view2 = fullscreenPreview.container;
        boolean z = fullscreenPreview.fullscreen;
        // In fullscreen the container is padded by the cutout on each side; otherwise all padding
        // is reset to zero. For example, a 90 px top cutout gives a top padding of 90 only while
        // fullscreen is true.
        view2.setPadding(
                z ? insetsCompat.left : 0,
                z ? insetsCompat.top : 0,
                z ? insetsCompat.right : 0,
                z ? insetsCompat.bottom : 0
        );
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
