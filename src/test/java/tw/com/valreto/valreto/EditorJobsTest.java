/*
 * Drives the photo editor page under Robolectric and checks its effects on the frame models, the
 * canvas bitmaps and the stub server's upload folder. open writes gradient JPEGs into DCIM, resets
 * the image, frame and order singletons, fills ImageModels as ChoosePhoto would, and navigates to
 * ImagePreview; openPaged then passes through Rearrange for paged products. The reflection helpers
 * f, call and set reach the pages' package-private fields and methods. idle, alert and press wait
 * on the page's drawing flag, the spinner and the latest dialog before each assertion. login is
 * used by the checkout tests to get past the login redirect.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.views.photo.ImagePreview;

public class EditorJobsTest extends AppTestBase {
    /**
     * Set by open; page() and login look fragments up through this activity's fragment manager.
     */
    Main main;

    /** Chooses n photos for the product as ChoosePhoto does and opens the editor. */
    ImagePreview open(int productId, int n) throws Exception {
        // Forcing a renew and clearing appCaps makes the waitFor below wait for launch to load
        // capabilities again, instead of passing on a value left by an earlier test.
        AppInfo.renewAppCaps = true;
        AppInfo.appCaps = null;
        main = launch();
        waitFor(() -> AppInfo.appCaps != null);
        ProductInfo.setCurProductWithProductId(productId);
        // The three singletons are reset so frames, photos and order fields from a previous test
        // cannot leak in; list is the fresh ImageModels that the photos are added to.
        OrderModel.resetInstance();
        FrameModels.resetInstance();
        ImageModels list = ImageModels.resetInstance();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            File f = new File(dir, "p" + productId + "_" + i + ".jpg");
            // Even indexes give landscape 600x400 and odd ones portrait 400x600, so three photos
            // have the orientations L, P, L at the line that sets orientation.
            BufferedImage img = new BufferedImage(i % 2 == 0 ? 600 : 400, i % 2 == 0 ? 400 : 600, BufferedImage.TYPE_INT_RGB);
            // Red rises with x, green with y and blue stays at 90, so pixels differ across the
            // image and filters or pans change what is drawn; at x=300 of 600, red is 300*255/600
            // = 127.
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, (x * 255 / img.getWidth()) << 16 | (y * 255 / img.getHeight()) << 8 | 90);
            ImageIO.write(img, "jpg", f);
            ImageModels.ImageModel m = new ImageModels.ImageModel();
            m.id = i;
            m.fullPath = f.getPath();
            m.thumbPath = f.getPath();
            // The canvas flag is true only for products in GROUP_CANVAS; the result supplies the
            // resized URL and size stored in the model.
            Util.resizeOutParams r = Util.resizeImage(m.fullPath, 1, ProductInfo.curProduct.group.equals("GROUP_CANVAS"), null);
            m.URL = r.URL;
            m.width = r.width;
            m.height = r.height;
            m.original_width = img.getWidth();
            m.original_height = img.getHeight();
            m.orientation = img.getWidth() > img.getHeight() ? "L" : "P";
            // The ratio is resized width over original width: a 600-wide photo resized to 300
            // gives 0.5.
            m.ratio = m.width / (float) m.original_width;
            list.add(m);
        }
        // One page per chosen photo.
        ProductInfo.curProduct.pageNum = n;
        Main.navigate("ImagePreview", 1);
        // Since && binds tighter than ||, this ends either when a paged product has been sent on
        // to Rearrange, or when the editor fragment exists and has finished drawing.
        waitFor(() -> "Rearrange".equals(Main.curPage) || page() != null && !(boolean) f(page(), "drawing"));
        return page();
    }

    /** A field of an object (the pages' members are package-private in their own package). */
    static Object f(Object o, String name) {
        try {
            // Walks from the runtime class up through its superclasses, so fields declared in a
            // parent page class are found too; the loop ends only by return or throw.
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Field fd = c.getDeclaredField(name);
                    fd.setAccessible(true);
                    return fd.get(o);
                } catch (NoSuchFieldException e) {
                    // A missing field is rethrown only once the class without a superclass has
                    // been searched; the outer catch wraps it in a RuntimeException.
                    if (c.getSuperclass() == null) throw e;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the method the page's listener calls, found by name and argument count. */
    static Object call(Object o, String name, Object... args) {
        // Only methods declared on the runtime class itself are searched, and the first one with a
        // matching name and argument count is invoked.
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's own exception is unwrapped, so a test failure shows the page's
                    // error rather than the reflection wrapper.
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Sets a field of an object. */
    static void set(Object o, String name, Object v) {
        try {
            // Unlike f, this looks only at fields declared on the runtime class, not on its
            // superclasses.
            java.lang.reflect.Field fd = o.getClass().getDeclaredField(name);
            fd.setAccessible(true);
            fd.set(o, v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    ImagePreview page() {
        return (ImagePreview) main.getSupportFragmentManager().findFragmentByTag("ImagePreview");
    }

    /** Waits for an alert and returns its message. */
    static String alert() {
        // Waits until the most recent dialog exists and is showing, then reads the text in its
        // alert_msg view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg)).getText().toString();
    }

    /** Presses button i (0 left, last right) of the alert shown. */
    static void press(int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup w = d.findViewById(R.id.alert_button_wrapper);
        // Math.min clamps the index to the last button, so press(1) on a one-button alert clicks
        // its only button.
        w.getChildAt(Math.min(i, w.getChildCount() - 1)).performClick();
        waitFor(() -> true);
    }

    /** Waits until the page is idle again. */
    static void idle(ImagePreview p) {
        // Idle needs both conditions: the page's drawing flag off and the shared spinner hidden.
        waitFor(() -> !(boolean) f(p, "drawing") && !Main.mSpinner.shown);
    }

    /** The first view under root that matches. */
    static View find(View root, java.util.function.Predicate<View> match) {
        // Depth-first, with the root tested before its children; the first match in that order is
        // returned, or null when nothing matches.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks a footer tab of the editor. */
    static void tab(ImagePreview p, String tag) {
        // The tab is found by its tag, then its inner button is clicked, and the test waits for
        // the redraw that follows.
        p.getView().findViewWithTag(tag).findViewById(R.id.button).performClick();
        idle(p);
    }

    static FrameModels.FrameModel frame(int i) {
        return FrameModels.getInstance().get(i);
    }

    /** Opens a book or calendar: the editor sends it to Rearrange first, whose next returns to the editor. */
    ImagePreview openPaged(int productId, int n) throws Exception {
        open(productId, n);
        waitFor(() -> "Rearrange".equals(Main.curPage));
        // Invokes Rearrange's goPreview directly, the step its next action takes, which returns to
        // a new editor fragment.
        call(main.getSupportFragmentManager().findFragmentByTag("Rearrange"), "goPreview");
        waitFor(() -> "ImagePreview".equals(Main.curPage));
        idle(page());
        return page();
    }

    @Test
    public void j22PreviewAndSwitchPage() throws Exception {
        // Product 0 with three photos yields one frame per photo, starting on frame 0.
        ImagePreview p = open(0, 3);
        assertEquals(3, FrameModels.getInstance().size());
        assertEquals(0, f(p, "curFrameOrder"));
        assertTrue(frame(0).checked);
        // naviNext advances curFrameOrder by one and marks the new frame checked; naviPre moves
        // back.
        p.getView().findViewById(R.id.image_preview_naviNext).performClick();
        idle(p);
        assertEquals(1, f(p, "curFrameOrder"));
        assertTrue(frame(1).checked);
        p.getView().findViewById(R.id.image_preview_naviPre).performClick();
        idle(p);
        assertEquals(0, f(p, "curFrameOrder"));
    }

    @Test
    public void j23BorderLayoutRotatePanZoomTrim() throws Exception {
        // A paged product is opened through Rearrange, then the test moves to frame 1 and works on
        // it.
        ImagePreview p = openPaged(2, 3);
        p.getView().findViewById(R.id.image_preview_naviNext).performClick();
        idle(p);
        FrameModels.FrameModel fr = frame(1);
        // The border pixel is sampled before switching border so the assertion can show the
        // preview redrew with a different border.
        int before = edge(p);
        call(p, "switchBorder", 1);
        idle(p);
        assertEquals(1, fr.borderId);
        assertTrue(edge(p) != before);
        tab(p, "tabLayout");
        assertEquals(1, fr.layoutId);
        find(p.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(p.getString(R.string.image_preview_rotateImage))).performClick();
        idle(p);
        assertEquals(1, (int) fr.rotateImg.get(0));
        // uploaded is set first so the later assertFalse shows that panning marks the frame for
        // upload again.
        fr.uploaded = true;
        FrameModels.FrameModel.TransformImg t = fr.transformImg.get(0);
        int w = t.w;
        View box = find(p.getView(), v -> v instanceof ImagePreview.BoxView);
        // Setting r to 2 before transformScale makes the scaled width come out smaller than the
        // width recorded above.
        t.r = 2;
        call(box, "transformScale");
        assertTrue(t.w < w);
        int x = t.x, y = t.y;
        // A drag from (50,50) to (30,30) on the image box must move the transform's x or y.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 30, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 30, 30, 0));
        idle(p);
        assertTrue(t.x != x || t.y != y);
        assertFalse(fr.uploaded);
        // The trim button toggles drawTrimLine; the first click turns the line off and relabels
        // the button with the show-trim text.
        View trim = p.getView().findViewById(R.id.trimWrapper).findViewById(R.id.button);
        trim.performClick();
        idle(p);
        assertFalse((boolean) f(p, "drawTrimLine"));
        assertEquals(p.getString(R.string.image_preview_showTrim), ((TextView) trim).getText().toString());
        trim.performClick();
        idle(p);
        assertTrue((boolean) f(p, "drawTrimLine"));
    }

    /** The previewed page's pixel just inside the page's top left corner, where the border lies. */
    static int edge(ImagePreview p) {
        // outlineInfo's first two entries are used as the page's top-left offset in the preview
        // bitmap; the sample is taken 4 pixels inward on each axis.
        int[] o = (int[]) f(p, "outlineInfo");
        return ((Bitmap) f(f(p, "mCanvas"), "previewBitmap")).getPixel(o[0] + 4, o[1] + 4);
    }

    @Test
    public void j23CanvasSizeChoiceSetsPageAspect() throws Exception {
        // Product 50 with one photo; border choice 1 names the layout 20x30 and must give a
        // portrait canvas and a portrait image area.
        ImagePreview p = open(50, 1);
        call(p, "switchBorder", 1);
        idle(p);
        assertEquals("20x30", frame(0).layout.borderName);
        assertTrue((int) f(f(p, "mCanvas"), "canvasHeight") > (int) f(f(p, "mCanvas"), "canvasWidth"));
        assertTrue(frame(0).imgAreas.get(0).height > frame(0).imgAreas.get(0).width);
    }

    /** 延伸 keeps an edge margin round the photo on each canvas size that 鏡射 does not. */
    @Test
    public void j18CanvasStretchKeepsAnEdgeMirrorDoesNot() throws Exception {
        for (int product : new int[]{51, 53}) {
            ImagePreview p = open(product, 1);
            // Before a layout option is chosen, the canvas has no horizontal extension.
            assertEquals(0, ((int[]) f(p, "canvasExtend"))[0]);
            // Picks layout option 1 on ChooseBorderColor, then passes through Manual with its next
            // button, which brings up a new ImagePreview instance.
            Main.navigate("ChooseBorderColor", 1);
            waitFor(() -> "ChooseBorderColor".equals(Main.curPage));
            main.findViewById(R.id.choose_border_color_content_item).findViewWithTag("layoutOption1").findViewById(R.id.option_content).performClick();
            main.findViewById(R.id.headerNext).performClick();
            waitFor(() -> "Manual".equals(Main.curPage));
            main.findViewById(R.id.headerNext).performClick();
            waitFor(() -> "ImagePreview".equals(Main.curPage) && page() != p && !(boolean) f(page(), "drawing"));
            for (int size = 0; size < 3; size++) {
                call(page(), "switchBorder", size);
                idle(page());
                int[] e = (int[]) f(page(), "canvasExtend");
                Object c = f(page(), "canvasParam");
                // For every size, both extensions must be positive and each below a quarter of the
                // rotated canvas side; with widthRot 1000, e[0] must be under 250.
                assertTrue(e[0] > 0 && e[1] > 0 && e[0] * 4 < (int) f(c, "widthRot") && e[1] * 4 < (int) f(c, "heightRot"));
            }
        }
    }

    @Test
    public void j24PresetFilterAndBrightness() throws Exception {
        ImagePreview p = open(0, 1);
        tab(p, "tabFilter");
        assertTrue((boolean) f(p, "filterBarVisible"));
        RecyclerView bar = (RecyclerView) f(p, "mRecyclerViewF");
        // The RecyclerViews are measured and laid out by hand so that view holders exist for
        // findViewHolderForAdapterPosition in the test.
        bar.measure(0, 0);
        bar.layout(0, 0, 1000, 200);
        bar.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(p);
        assertEquals(AppInfo.filterType[1], frame(0).filterImg.get(0).type);
        // Choosing category 1 and then item 1 of the refreshed filter bar selects the basic
        // Brightness adjustment.
        RecyclerView cats = (RecyclerView) f(p, "mRecyclerViewC");
        cats.measure(0, 0);
        cats.layout(0, 0, 1000, 200);
        cats.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(p);
        bar.measure(0, 0);
        bar.layout(0, 0, 1000, 200);
        bar.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(p);
        assertEquals("Brightness", frame(0).filterImg.get(0).basicType);
        int before = ((Bitmap) f(f(p, "mCanvas"), "imageBitmap")).getPixel(50, 50);
        SeekBar seek = (SeekBar) f(p, "filterStrengthBar");
        seek.setProgress(200);
        // setProgress does not call onStopTrackingTouch, so the listener is invoked directly to
        // apply the strength, as releasing the thumb would.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor(() -> !(boolean) f(p, "drawing"));
        int after = ((Bitmap) f(f(p, "mCanvas"), "imageBitmap")).getPixel(50, 50);
        // The pixel at (50,50) must get brighter in red and blue after the brightness change; the
        // label shown for strength 200 is checked as the text it displays.
        assertTrue(Color.red(after) > Color.red(before) && Color.blue(after) > Color.blue(before));
        assertEquals(200, frame(0).filterImg.get(0).brightness);
        assertEquals("56", ((TextView) f(p, "filterText")).getText().toString());
    }

    @Test
    public void j25TextOnCoverAndStyle() throws Exception {
        // Uses a paged product, so frame 0 is the cover, which holds several text slots.
        ImagePreview p = openPaged(2, 3);
        tab(p, "tabText");
        assertTrue((boolean) f(p, "textInputVisible"));
        ((TextView) p.getView().findViewWithTag(0)).setText("Our trip");
        pick(f(p, "mColorPicker"), 2);
        // closeTextInput commits the typed text and the picked colour to the frame; both slot 0
        // and slot 2 are expected to receive the text.
        call(p, "closeTextInput");
        idle(p);
        assertEquals("Our trip", frame(0).contentTxt.get(0).text);
        assertEquals("Our trip", frame(0).contentTxt.get(2).text);
        assertEquals(AppInfo.fontColor[2], frame(0).contentTxt.get(0).color);
        assertFalse((boolean) f(p, "textInputVisible"));
        // Moves the alignment to the next of three values: an align of "2" wraps to 0.
        pick(f(p, "mAlignPicker"), (Integer.parseInt(frame(0).contentTxt.get(0).align) + 1) % 3);
        idle(p);
        // A copy is kept so the comparison after leaving and returning to the page still holds if
        // the page redraws into the same bitmap object.
        Bitmap restyled = ((Bitmap) f(f(p, "mCanvas"), "previewBitmap")).copy(Bitmap.Config.ARGB_8888, false);
        p.getView().findViewById(R.id.image_preview_naviNext).performClick();
        idle(p);
        p.getView().findViewById(R.id.image_preview_naviPre).performClick();
        idle(p);
        assertTrue(restyled.sameAs((Bitmap) f(f(p, "mCanvas"), "previewBitmap")));
    }

    @Test
    public void j26CopiesAndDeletePhoto() throws Exception {
        ImagePreview p = open(0, 3);
        // Picker index 4 sets five copies, so the picker's indexes count from one copy.
        pick(f(p, "mCountPicker"), 4);
        assertEquals(5, frame(0).count);
        assertTrue(((TextView) p.getView().findViewById(R.id.image_preview_footerLeftText)).getText().toString().contains("5"));
        // The delete control is found by its times-circle label; the confirm alert's right button
        // removes the photo together with its frame.
        find(p.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(p.getString(R.string.timesCircle))).performClick();
        assertEquals(p.getString(R.string.image_preview_deleteImage), alert());
        press(1);
        idle(p);
        assertEquals(2, FrameModels.getInstance().size());
        assertEquals(2, ImageModels.getInstance().size());
    }

    @Test
    public void bookPageCountThenEmptySlotStopsCheckout() throws Exception {
        ImagePreview p = login(openPaged(2, 3));
        int pages = FrameModels.getInstance().size();
        Picker picker = (Picker) f(p, "mPageNumPicker");
        // Picking index 1 on the page-count picker adds frames up to pageNumMax.
        pick(picker, 1);
        idle(p);
        assertTrue(FrameModels.getInstance().size() > pages);
        assertEquals(f(p, "pageNumMax"), FrameModels.getInstance().size());
        call(p, "goNext");
        String msg = alert();
        // Checkout is refused while a slot is empty; the message lists the empty pages joined by
        // the 、 separator, the current frame still holds a -1 slot, and no upload starts.
        assertTrue(msg, msg.contains("、"));
        assertFalse((boolean) f(p, "upload"));
        assertTrue(frame((int) f(p, "curFrameOrder")).contentImg.contains(-1));
    }

    @Test
    public void stickerWithoutTextThenFailedUploadStopCheckout() throws Exception {
        // Product 22 needs text before checkout, so goNext warns first and the left button opens
        // the text input.
        ImagePreview p = login(open(22, 1));
        call(p, "goNext");
        assertEquals(p.getString(R.string.image_preview_noTextWarnMsg), alert());
        press(0);
        idle(p);
        assertTrue((boolean) f(p, "textInputVisible"));
        ((TextView) p.getView().findViewWithTag(0)).setText("Amy");
        call(p, "closeTextInput");
        idle(p);
        String url = ServerURL.UPLOAD_IMAGE_SERVER;
        // Points uploads at a server path that does not exist, so the upload fails; the finally
        // block restores the URL so later tests are unaffected.
        ServerURL.UPLOAD_IMAGE_SERVER = url.replace(".php", "_gone.php");
        try {
            call(p, "goNext");
            alert();
            press(1);
            waitFor(() -> !(boolean) f(p, "upload"));
        } finally {
            ServerURL.UPLOAD_IMAGE_SERVER = url;
        }
        assertEquals(p.getString(R.string.image_preview_uploadTimeoutErrorMsg), alert());
        assertFalse(frame(0).uploaded);
        // After the failure, the frame stays not uploaded and no upload folder exists on the stub
        // server.
        assertFalse(server.workDir().resolve("uploads/ToPrint").resolve((String) f(p, "uploadPath")).toFile().exists());
    }


    /** Picks item i in a page's Picker, as its spinner's selection does. */
    static void pick(Object picker, int i) {
        ((Picker.onItemSelectdListener) f(picker, "listener")).onItemSelected(i);
        // The listener is called directly, as the spinner's selection would call it, and then the
        // test waits once.
        waitFor(() -> true);
    }

    /** Logs in from the login page ImagePreview sends the user to. */
    ImagePreview login(ImagePreview p) {
        // Forcing the stored login flag off makes goNext send the user to the login page through
        // an alert, whose left button is pressed.
        Main.localStorageW.putBoolean("userLogin", false).apply();
        call(p, "goNext");
        alert();
        press(0);
        waitFor(() -> "LoginFormP".equals(Main.curPage));
        Object login = main.getSupportFragmentManager().findFragmentByTag("LoginFormP");
        set(login, "userPhone", "0912345678");
        set(login, "userPassword", "demo1234");
        // loginCheck is invoked directly after the phone and password fields are set, the success
        // alert is dismissed, and the test waits for a new ImagePreview instance, which it
        // returns.
        call(login, "loginCheck");
        waitFor(() -> !Main.mSpinner.shown);
        alert();
        press(0);
        waitFor(() -> "ImagePreview".equals(Main.curPage) && page() != p);
        idle(page());
        return page();
    }

    @Test
    public void j27CheckoutUploadsPagesThenOrderForm() throws Exception {
        // Two photos: the first goNext alert mentions 12 and is dismissed, the copies picker is
        // raised to index 10, a second alert is dismissed, and the third is confirmed with its
        // right button to start the upload.
        ImagePreview p = login(open(0, 2));
        call(p, "goNext");
        assertTrue(alert().contains("12"));
        press(0);
        pick(f(p, "mCountPicker"), 10);
        call(p, "goNext");
        alert();
        press(0);
        idle(p);
        call(p, "goNext");
        alert();
        press(1);
        waitFor(() -> !(boolean) f(p, "upload"));
        waitFor(() -> "OrderFill".equals(Main.curPage));
        File dir = server.workDir().resolve("uploads/ToPrint").resolve((String) f(p, "uploadPath")).toFile();
        // Each rendered page is stored as a numbered JPEG (000.jpg, 001.jpg) in the order's upload
        // folder, and checkout moves on to OrderFill.
        assertTrue(new File(dir, "000.jpg").length() > 0 && new File(dir, "001.jpg").length() > 0);
        assertEquals("OrderFill", Main.curPage);
    }

    @Test
    public void cancelUploadFromSpinnerStopsCheckout() throws Exception {
        ImagePreview p = login(open(0, 3));
        // Picks nine-index copies and moves to the third frame before confirming the upload.
        pick(f(p, "mCountPicker"), 9);
        for (int i = 0; i < 2; i++) {
            p.getView().findViewById(R.id.image_preview_naviNext).performClick();
            idle(p);
        }
        call(p, "goNext");
        assertEquals(p.getString(R.string.image_preview_confirmUpload), alert());
        press(1);
        // The spinner's button asks to cancel; confirming stops the upload, leaves the user on the
        // editor and leaves frame 2's file unsent.
        main.findViewById(R.id.spinner_button).performClick();
        assertEquals(p.getString(R.string.spinner_cancel_upload_confirm), alert());
        press(1);
        waitFor(() -> !(boolean) f(p, "upload") && !Main.mSpinner.shown);
        assertEquals("ImagePreview", Main.curPage);
        assertFalse(frame(2).uploaded);
        assertFalse(new File(server.workDir().resolve("uploads/ToPrint").resolve((String) f(p, "uploadPath")).toFile(), "002.jpg").exists());
    }
}
