/*
 * Runs one of two actions for the QR code screen, chosen by kind. Kind 0 draws a drawable resource
 * into a new bitmap; any other kind updates the screen's pro UI and returns Unit.
 */
package app.ar3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

public final class QrBitmapTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final QRCodeGeneratorActivity activity;

    public QrBitmapTask(QRCodeGeneratorActivity qRCodeGeneratorActivity, int kind) {
        this.kind = kind;
        this.activity = qRCodeGeneratorActivity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        QRCodeGeneratorActivity qRCodeGeneratorActivity = this.activity;
        switch (kind) {
            case 0:
                // The bitmap is a fixed 425 by 425 pixels in ARGB_8888, regardless of screen
                // density.
                Bitmap bitmap = Bitmap.createBitmap(425, 425, Bitmap.Config.ARGB_8888);
                Drawable loadDrawable = ContextCompat.getDrawable(qRCodeGeneratorActivity, R.drawable.ic_perspectiva_qr);
                // A missing drawable throws rather than returning an empty bitmap.
                if (loadDrawable == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // Stretches the drawable to fill the whole bitmap before drawing it.
                loadDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                loadDrawable.draw(new Canvas(bitmap));
                return bitmap;
            default:
                // Every kind other than 0 lands here.
                qRCodeGeneratorActivity.updateProUi(false);
                return kotlin.Unit.INSTANCE;
        }
    }
}
