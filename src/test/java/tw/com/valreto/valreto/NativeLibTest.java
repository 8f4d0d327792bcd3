/*
 * Checks helpers that work on raw image data: the JPEG and PNG intact checks that scan a file in
 * chunks of AppInfo.jpgScanSize, the RGB to NV21 conversion in LibJPEG, and ImagePreview's special
 * filters limited to a rectangle. Inputs are built in memory with ImageIO or as solid Bitmaps and
 * written to a temporary folder when a path is needed. Private methods are reached through the
 * reflective call helper, which invokes static methods when given a Class.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tw.com.valreto.valreto.libs.LibJPEG;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.views.photo.ImagePreview;

public class NativeLibTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] picture(String format) throws Exception {
        // A 64x48 image whose pixels vary with their index, so the encoded file is not uniform.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 48; i++) img.setRGB(i % 64, i / 64, i * 40503);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private String file(byte[] b, int len) throws Exception {
        File f = tmp.newFile();
        // Writes only the first len bytes, so a shorter len gives a truncated copy of the image.
        Files.write(f.toPath(), Arrays.copyOf(b, len));
        return f.getPath();
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Given a Class, the method is invoked as static with a null receiver; the first declared
        // method with that name is used, whatever its arguments.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Bitmap filled(int color) {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Test
    public void corruptChecksFindTheEndMarkerAcrossChunks() throws Exception {
        launch();
        byte[] jpg = picture("jpg"), png = picture("png");
        // jpgScanSize is static and shared, so its value is saved here and restored in finally.
        int scan = AppInfo.jpgScanSize;
        try {
            // chunks start at byte 2; these sizes split FF|D9 and each place inside IEND
            AppInfo.jpgScanSize = jpg.length - 3;
            assertTrue(Util.checkJPGIntact(file(jpg, jpg.length)));
            // Half a JPEG lacks its end marker and must be reported as not intact.
            assertFalse(Util.checkJPGIntact(file(jpg, jpg.length / 2)));
            for (int split = 0; split < 5; split++) {
                // Each of the five sizes moves the chunk boundary by one byte, so every split
                // position inside IEND is tried.
                AppInfo.jpgScanSize = png.length - 10 + split;
                assertTrue(Util.checkPNGIntact(file(png, png.length)));
                // Dropping the last 12 bytes removes the final chunk, so the check must fail.
                assertFalse(Util.checkPNGIntact(file(png, png.length - 12)));
            }
        } finally {
            AppInfo.jpgScanSize = scan;
        }
    }

    @Test
    public void nv21KeepsTheColour() throws Exception {
        launch();
        int color = Color.rgb(200, 90, 30);
        byte[] nv21 = (byte[]) call(LibJPEG.class, "rgbYccConvert", filled(color), 8, 6);
        // An 8x6 NV21 buffer holds 48 luma bytes followed by 24 interleaved chroma bytes, 72 in
        // all.
        assertEquals(8 * 6 * 3 / 2, nv21.length);
        for (int i = 48; i < nv21.length; i += 2) { // every Y with each Cr,Cb pair
            // The image is one solid colour, so any Y can pair with any chroma pair; Cr is taken
            // first and Cb second, and both are recentred on 128 before the inverse conversion.
            double y = nv21[(i - 48) / 2] & 0xFF, cr = (nv21[i] & 0xFF) - 128, cb = (nv21[i + 1] & 0xFF) - 128;
            assertEquals(200, y + 1.402 * cr, 2);
            assertEquals(90, y - 0.344136 * cb - 0.714136 * cr, 2);
            assertEquals(30, y + 1.772 * cb, 2);
        }
    }

    @Test
    public void specialFilterChangesOnlyTheRectangle() throws Exception {
        launch();
        ImagePreview page = new ImagePreview();
        int color = Color.rgb(60, 120, 180);
        for (String type : new String[] {"Mono", "Sepia", "Warm", "Cool", "Vintage", "Vivid", "Fade", "Lomo"}) {
            Bitmap bmp = filled(color);
            // The arguments 2, 3, 4, 2 are read by the loop below as a rectangle at x=2, y=3, 4
            // wide and 2 high, which covers x 2 to 5 and y 3 to 4, 8 pixels of the 64.
            Object map = call(page, "specialFilter", bmp, type, 256, 2, 3, 4, 2, new byte[0], Main.mContext);
            assertTrue(type, map instanceof byte[] && ((byte[]) map).length > 0);
            for (int i = 0; i < 64; i++) {
                int x = i % 8, y = i / 8;
                boolean in = x >= 2 && x < 6 && y >= 3 && y < 5;
                // Inside the rectangle every pixel must change colour; outside it every pixel must
                // keep the fill colour.
                if (in) assertNotEquals(type + " " + x + "," + y, color, bmp.getPixel(x, y));
                else assertEquals(type + " " + x + "," + y, color, bmp.getPixel(x, y));
            }
        }
    }
}
