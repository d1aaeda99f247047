package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.qr.Measurement;
import app.qr.QrAnchorTracker;
import app.qr.QrMarker;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J49: the marker QR the generator draws is read back by the decoder's ZXing path. */
@RunWith(RobolectricTestRunner.class)
public class QrCodesTest {

    @Test
    public void generatedMarkerIsDecodedToItsIdAndCoordinates() throws Exception {
        String data = QrCodes.buildQrData("Ось A|1", 12.5f, -3.25f, 0.9f);
        Bitmap bitmap = QrCodes.renderQrCode(data, null);
        assertNotNull(bitmap);
        // A camera-sized frame: the code drawn small on a white background, as the Y plane.
        int side = 480;
        byte[] luma = new byte[side * side];
        java.util.Arrays.fill(luma, (byte) 255);
        int scale = bitmap.getWidth() / 256;
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                int pixel = bitmap.getPixel(x * scale, y * scale);
                luma[(y + 112) * side + x + 112] = (byte) (Color.red(pixel) < 128 ? 0 : 255);
            }
        }
        Result read = QrAnchorTracker.decodeQrCode(luma, side, side);
        assertEquals(data, read.getText());
        assertTrue(read.getResultMetadata().get(ResultMetadataType.OTHER) instanceof Measurement);
        assertEquals(new QrMarker("Ось A_1", 12.5f, -3.25f, 0.9f), QrParsing.parseMarker(read.getText()));
    }

    @Test
    public void malformedPayloadsAreRefused() {
        assertEquals(new QrMarker("m1", 1f, 2f, 3f), QrParsing.parseMarker("GEO1|m1|1|2|3"));
        assertEquals(new QrMarker("m1", 1f, 2f, 3f), QrParsing.parseMarker("m1|1|2|3"));
        assertNull(QrParsing.parseMarker("CAD1|m1|1|2"));
        assertNull(QrParsing.parseMarker("CAD1||1|2|3"));
        assertNull(QrParsing.parseMarker("CAD1|m1|1|2|NaN"));
        assertNull(QrParsing.parseMarker("CAD1|m1|1|2|3f"));
        assertNull(QrParsing.parseMarker("https://example.org/project"));
    }
}
