// Stands in for the camera's sensor: renders a QR code holding a text with zxing and delivers it as one NV21 preview
// frame, at the camera's preview size, to the preview callback the app set on the camera (Robolectric's ShadowCamera).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Arrays;

public final class CameraFeed {
    private CameraFeed() {}

    /** Holds a QR code of text in front of the camera: one frame, the code centred on white paper. */
    public static void show(Camera camera, String text) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h) * 3 / 4, Math.min(w, h) * 3 / 4);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 235); // luma: paper
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128); // chroma: no colour
        int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * w + left + x] = 16; // ink
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
