package tw.com.valreto.valreto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host glue: Robolectric has no JPEG encoder behind YuvImage, to which the app's LibJPEG hands its
 * NV21 bytes. This shadow (robolectric.properties) turns the NV21 bytes back into pixels and lets
 * the host's Bitmap encode them, as the device's encoder would.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] d = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int uv = w * h + (y / 2) * w + (x & ~1);
                float luma = d[y * w + x] & 255, v = (d[uv] & 255) - 128, u = (d[uv + 1] & 255) - 128;
                pixels[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344136f * u - 0.714136f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
