/*
 * Drives the photo-choosing flow end to end under Robolectric by clicking views and waiting for
 * Main.curPage to change. Each test clears and refills the static media list with real image
 * files, and toAlbum registers the Media provider under the MediaStore authority so the app's
 * album queries read that list. The helpers share Main's static navigator, spinner and
 * localStorage, plus the ImageModels and FrameModels singletons. The usual order is clearSaved,
 * then toAlbum, then openAlbum, then tap on photos, so each step finds the page the previous one
 * opened.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import tw.com.valreto.valreto.components.ZoomLayout;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.views.photo.ChooseProduct;

/**
 * Photo jobs J12-J21 run from Main as a user runs them: device albums from a media provider the test fills,
 * cloud albums against the server replacement, choosing, finishing, options, manual, rearranging and the FAQ.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest extends AppTestBase {
    /** Device photos the media provider lists: {bucket, path, width, height}. */
    static final List<Object[]> media = new ArrayList<>();

    /**
     * Answers queries only for URIs whose path ends in images/media; any other URI gets an empty
     * cursor with the requested columns.
     */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // A null projection gets a one-column cursor, which only the early return below hands
            // back unchanged.
            MatrixCursor c = new MatrixCursor(cols == null ? new String[]{"_data"} : cols);
            if (!uri.getPath().endsWith("images/media")) return c;
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < media.size(); i++) {
                Object[] m = media.get(i);
                String bucket = (String) m[0];
                // Two filter modes. With a distinct query parameter, only the first photo of each
                // bucket passes, in insertion order; for example Camera, Camera, Trip yields rows
                // 0 and 2. Otherwise, a selection passes a row only if it ends with a space and
                // that bucket's hashCode, so an id-equals selection picks one album. With no
                // selection, every photo passes.
                if (uri.getQueryParameter("distinct") != null ? seen.contains(bucket) : sel != null && !sel.endsWith(" " + bucket.hashCode())) continue;
                // Filled in both modes but read only in distinct mode.
                seen.add(bucket);
                Object[] row = new Object[cols.length];
                for (int k = 0; k < cols.length; k++) {
                    switch (cols[k]) {
                        // The id is the list index plus one, so ids start at 1 and stay stable
                        // while media is only appended to.
                        case MediaStore.Images.Media._ID: row[k] = i + 1; break;
                        case MediaStore.Images.Media.DATA: row[k] = m[1]; break;
                        case MediaStore.Images.Media.WIDTH: row[k] = m[2]; break;
                        case MediaStore.Images.Media.HEIGHT: row[k] = m[3]; break;
                        case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[k] = bucket; break;
                        // Reported as the string form of the same hashCode that the selection
                        // check above compares against.
                        case MediaStore.Images.Media.BUCKET_ID: row[k] = String.valueOf(bucket.hashCode()); break;
                    }
                }
                c.addRow(row);
            }
            return c;
        }
        /**
         * The write operations are inert; the tests drive the app only through query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Writes a w x h JPEG into the device's DCIM/<bucket> and lists it in the media provider. */
    static String photo(String bucket, String name, int w, int h) throws Exception {
        // The file lives under real external storage so the app can decode it from the path the
        // provider reports.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid fill gives the encoder real pixels, so the written file is non-empty.
        b.eraseColor(0xff3366cc);
        // Only a .png name gets PNG data; every other name, including .webp, gets JPEG bytes at
        // quality 90.
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, o); }
        // Width and height are recorded as requested, so the provider reports exactly the sizes
        // the size-limit tests assert on.
        media.add(new Object[]{bucket, f.getPath(), w, h});
        return f.getPath();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(String name) {
        // Pages are fragments tagged with their page name; the result is null while a page is not
        // added.
        return (T) Main.mNavigator.findFragmentByTag(name);
    }

    /** Answers a Dexter request as the library's own activity does, with the permission granted. */
    static void grantDexter(Main main) {
        // Throughout these helpers, a waitFor with an always-true condition serves as a single
        // settle step before the next read.
        waitFor(() -> true);
        // Reading the next started activity consumes it, so an intent for any other activity is
        // dropped here.
        Intent i = shadowOf(main).getNextStartedActivity();
        // With no intent, a request an earlier launch left waiting is answered.
        Robolectric.buildActivity(DexterActivity.class, i != null && i.getComponent().getClassName().endsWith("DexterActivity") ? i : null).setup();
    }

    /**
     * Lets lambdas that throw checked exceptions, such as reflective reads, be used inside waitFor
     * conditions through uncheck.
     */
    interface Call { Object run() throws Exception; }

    /**
     * Any checked or runtime exception comes out wrapped in a RuntimeException.
     */
    static Object uncheck(Call c) {
        try { return c.run(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static Main clearSaved(Main main, String product) {
        // Drops the saved image list, frame list and manual flag for the product key, e.g.
        // book2ImageList, and commits before returning, so the next toAlbum starts with no saved
        // work.
        Main.localStorageW.remove(product + "ImageList").remove(product + "FrameList").remove(product + "StopShowManual").commit();
        return main;
    }

    /** Starts Main with device photos, picks the product on ChooseProduct and starts customising. */
    static Main toAlbum(Main main, int productId) throws Exception {
        // Registered before the permissions are granted and the product is picked, so the first
        // album query already reaches this provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The album list and focused type are static, so they are reset here to keep counts from
        // an earlier test out of this one.
        AlbumModel.albumArray.clear();
        AlbumModel.focusAlbumType = "Camera";
        // setProduct takes a position in ProductInfo.productIds, not the id itself, hence the
        // indexOf.
        ChooseProduct.setProduct(ProductInfo.productIds.indexOf(productId));
        grantDexter(main);
        // Customising is started only once the introduction page is current and the spinner is
        // gone.
        assertTrue(waitFor(() -> "ProductIntroduction".equals(Main.curPage) && !Main.mSpinner.shown));
        ((tw.com.valreto.valreto.views.photo.ProductIntroduction) page("ProductIntroduction")).customizePhotoProduct();
        assertTrue(on("ChooseAlbum"));
        return main;
    }

    /** Clicks the item view at pos of the RecyclerView with the given id (child id, or the row itself for 0). */
    static void tap(int listId, int pos, int childId) {
        RecyclerView l = Main.mActivity.findViewById(listId);
        // The list is measured 320 wide and at most 2000 tall, then laid out, so it binds view
        // holders. Without this, findViewHolderForAdapterPosition finds nothing.
        l.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        l.layout(0, 0, 320, l.getMeasuredHeight());
        // pos must fall within the rows that fit in the laid-out height, since only those have
        // holders.
        View v = l.findViewHolderForAdapterPosition(pos).itemView;
        (childId == 0 ? v : v.findViewById(childId)).performClick();
        waitFor(() -> true);
    }

    /**
     * Searches only fields declared on the object's own runtime class, not its superclasses.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Takes the first declared method matching name and argument count, so overloads with
        // equal counts are told apart only by reflection order; inherited methods are not
        // searched.
        for (Method m : o.getClass().getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(o, args);
        }
        // Thrown when no declared method matches both name and argument count.
        throw new NoSuchMethodException(name);
    }

    static View view(int id) {
        // Looks ids up inside the current page's fragment, so the same id resolves on whichever
        // page is showing.
        return page(Main.curPage).getView().findViewById(id);
    }

    static void click(int id) {
        view(id).performClick();
        waitFor(() -> true);
    }

    static String alert() {
        // Reads the message of the most recently created dialog, whether or not an earlier one is
        // still open.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg)).getText().toString();
    }

    /** Clicks the alert's last (right) button. */
    static void alertOk() {
        // The rightmost button is the confirming choice that these tests always take.
        ViewGroup w = ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_wrapper);
        w.getChildAt(w.getChildCount() - 1).performClick();
        waitFor(() -> true);
    }

    static boolean on(String page) {
        // All four conditions must hold together: current page name, fragment present, view
        // created and spinner hidden.
        return waitFor(() -> page.equals(Main.curPage) && page(page) != null && page(page).getView() != null && !Main.mSpinner.shown);
    }

    /** Opens album row pos on ChooseAlbum and waits for its photos. */
    static Fragment openAlbum(int pos) throws Exception {
        // Row pos follows the adapter's order of albumArray.
        tap(R.id.choose_album_list, pos, 0);
        assertTrue(on("ChoosePhoto"));
        Fragment ph = page("ChoosePhoto");
        // The list is read once and then polled, because it fills in place.
        List<AlbumModel.Photo> g = (List<AlbumModel.Photo>) get(ph, "mGalleryList");
        // Waits until the list has entries and every photo's fullPath is filled in.
        waitFor(() -> g.size() > 0 && g.stream().allMatch(x -> x.fullPath.length() > 0));
        return ph;
    }

    static Intent started() {
        // Looks in the application's started activities first, then falls back to the current
        // activity's.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null ? i : shadowOf(Main.mActivity).getNextStartedActivity();
    }

    static ImageModels chosen() {
        // The shared selection singleton that the pages add to and remove from.
        return ImageModels.getInstance();
    }

    @Test
    public void j12DeviceAlbumsAndSavedWork() throws Exception {
        // media is static, so each test clears it before adding its own photos.
        media.clear();
        String a = photo("Camera", "a.jpg", 1800, 1200);
        photo("Camera", "b.jpg", 1800, 1200);
        photo("Trip", "c.jpg", 1200, 1800);
        Main main = launch();
        AlbumModel.focusAlbumType = "Camera";
        // Seeds a saved book2 selection with one chosen photo at path a and two frames. The frame
        // string keeps characters after its closing bracket, as the stored format does; j20 cuts
        // at the last bracket before parsing.
        Main.localStorageW.putString("book2ImageList", "[{\"id\":0,\"fullPath\":\"" + a + "\",\"thumbPath\":\"" + a + "\",\"chosen\":true}]")
                .putString("book2FrameList", "[{\"id\":0,\"contentImg\":[0],\"uploaded\":true},{\"id\":1,\"contentImg\":[-1],\"uploaded\":true}]1").remove("book2ImagePath").commit();
        toAlbum(main, 2);
        // Three album entries are expected. Index 1 is Camera with both of its photos and index 2
        // is Trip, in the provider's insertion order.
        assertEquals(3, AlbumModel.albumArray.size());
        assertEquals("Trip", AlbumModel.albumArray.get(2).albumName);
        assertEquals(2, AlbumModel.albumArray.get(1).albumSize);
        assertEquals(1, chosen().size());
        // The product's page count is expected to equal the two restored frames.
        assertEquals(2, ProductInfo.curProduct.pageNum);
        // Frames saved as uploaded come back not uploaded.
        assertFalse(FrameModels.getInstance().get(0).uploaded);
        assertEquals(4, ((RecyclerView) view(R.id.choose_album_list)).getAdapter().getItemCount());
    }

    @Test
    public void noDeviceAlbumAlertRetriesTheMediaQuery() throws Exception {
        media.clear();
        // With the media list empty, the album query finds nothing and the no-album alert appears.
        toAlbum(clearSaved(launch(), "book2"), 2);
        assertEquals(string(R.string.choose_album_noAlbumFound), alert());
        // The photo is added before the alert is confirmed, so the retried query finds it.
        photo("Camera", "a.jpg", 1800, 1200);
        alertOk();
        assertTrue(waitFor(() -> AlbumModel.albumArray.size() == 2 && !Main.mSpinner.shown));
        assertEquals(2, ((RecyclerView) view(R.id.choose_album_list)).getAdapter().getItemCount());
    }

    @Test
    public void j15SelectResizeSelectAllDeselectAll() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        photo("Camera", "b.jpg", 1800, 1200);
        photo("Trip", "c.jpg", 1200, 1800);
        toAlbum(clearSaved(launch(), "book2"), 2);
        Fragment ph = openAlbum(0);
        // Tapping a photo image, not its magnifier, selects it.
        tap(R.id.choose_photo_content, 0, R.id.choose_photo_img);
        // A selection counts as done only once the resize queue has drained and the chosen photo
        // has a URL.
        assertTrue(waitFor(() -> ((List<?>) uncheck(() -> get(ph, "resizeQueue"))).isEmpty() && chosen().size() == 1 && chosen().get(0).URL != null));
        // The URL points to a resized file written to disk, so it must be non-empty.
        assertTrue(new File(chosen().get(0).URL).length() > 0);
        // Album 0 lists all three photos, so confirming the select-all alert brings the selection
        // to 3.
        click(R.id.footerNext);
        alertOk();
        assertTrue(waitFor(() -> chosen().size() == 3));
        // The prev footer with confirmation deselects everything.
        click(R.id.footerPrev);
        alertOk();
        assertEquals(0, chosen().size());
    }

    /** Taps the first n photos of the open album and finishes the selection. */
    static void chooseAndFinish(Fragment ph, int n) throws Exception {
        // Taps photos 0 to n-1 one after another.
        for (int i = 0; i < n; i++) tap(R.id.choose_photo_content, i, R.id.choose_photo_img);
        // goNext is invoked by reflection, and the wait only ends once ChoosePhoto is left; the
        // destination is left to the caller.
        call(ph, "goNext");
        waitFor(() -> !"ChoosePhoto".equals(Main.curPage));
    }

    @Test
    public void j14BrowseAlbumAndZoomViewer() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        photo("Trip", "c.jpg", 1200, 1800);
        photo("Trip", "d.jpg", 1200, 1800);
        toAlbum(clearSaved(launch(), "book2"), 2);
        // Album 2 is Trip, which holds the two photos c and d.
        Fragment ph = openAlbum(2);
        assertEquals(2, ((RecyclerView) view(R.id.choose_photo_content)).getAdapter().getItemCount());
        // The magnifier on row 1 opens the full-screen viewer at item 1.
        tap(R.id.choose_photo_content, 1, R.id.choose_photo_mag);
        assertTrue((Boolean) get(ph, "galleryShown"));
        ViewPager vp = (ViewPager) view(R.id.choose_photo_viewpager);
        assertEquals(1, vp.getCurrentItem());
        waitFor(() -> vp.findViewById(R.id.gallery_image_zoom) != null);
        assertTrue(vp.findViewById(R.id.gallery_image_zoom) instanceof ZoomLayout);
        ((ViewGroup) vp).getChildAt(0).findViewById(R.id.gallery_check).performClick();
        waitFor(() -> chosen().size() == 1);
        assertTrue(chosen().get(0).fullPath.contains("DCIM/Trip/"));
    }

    @Test
    public void j17FinishSavesListWithExifAndOpensOptions() throws Exception {
        media.clear();
        String a = photo("Camera", "a.jpg", 1800, 1200);
        // The EXIF capture time and camera model are written before the app lists the file.
        ExifInterface e = new ExifInterface(a);
        e.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 10:11:12");
        e.setAttribute(ExifInterface.TAG_MODEL, "Cam X ");
        e.saveAttributes();
        photo("Camera", "b.jpg", 1200, 1800);
        toAlbum(clearSaved(launch(), "book2"), 2);
        // Album 1 is Camera, listing a then b, so chosen index 0 is the 1800x1200 photo and index
        // 1 the 1200x1800 one.
        chooseAndFinish(openAlbum(1), 2);
        assertTrue(on("ChooseBorderColor"));
        String saved = Main.localStorage.getString("book2ImageList", "");
        // The saved list carries the capture date in dotted form and the model without its
        // trailing space.
        assertTrue(saved.contains("\"text\":\"2024.05.06\"") && saved.contains("\"model_name\":\"Cam X\""));
        // Landscape becomes L, because width 1800 exceeds height 1200; the reverse case becomes P.
        assertEquals("L", chosen().get(0).orientation);
        assertEquals("P", chosen().get(1).orientation);
    }

    @Test
    public void j21QnAFromAlbumPage() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        Main main = toAlbum(launch(), 2);
        // On the album page, the header's next button opens the FAQ page.
        click(R.id.headerNext);
        assertTrue(waitFor(() -> "QnA".equals(Main.curPage) && view(R.id.qna_web) != null));
        WebView web = (WebView) view(R.id.qna_web);
        assertEquals(ServerURL.QNA_WEB, shadowOf(web).getLastLoadedUrl());
        // The client's page-finished callback is called by hand, since no real page loads; it must
        // hide the spinner.
        shadowOf(web).getWebViewClient().onPageFinished(web, ServerURL.QNA_WEB);
        assertFalse(Main.mSpinner.shown);
        click(R.id.qna_mail_wrapper);
        // The mail row starts a mailto intent with a subject.
        assertTrue(started().getDataString().startsWith("mailto:support@mail.example?subject="));
        ((valreToPage) page("QnA")).onBackPressed();
        assertTrue(on("ChooseAlbum"));
    }

    /**
     * Walks the tree depth-first, adding a parent before its children, so the order in out follows
     * the layout order.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    @Test
    public void j18CalendarOptionsSaved() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        Main main = clearSaved(launch(), "calendar2");
        // Clears the stored calendar options so the values asserted below can only come from this
        // run.
        Main.localStorageW.remove("calendar2DefaultBorder").remove("calendar2UseLunar").remove("calendar2UseDate").commit();
        // Product id 19 is the calendar whose keys carry the calendar2 prefix.
        toAlbum(main, 19);
        chooseAndFinish(openAlbum(0), 1);
        assertTrue(on("ChooseBorderColor"));
        View content = view(R.id.choose_border_color_content_item);
        // Picks the layout option tagged layoutOption1, which is expected to be stored as border
        // 1.
        content.findViewWithTag("layoutOption1").findViewById(R.id.option_content).performClick();
        List<CompoundButton> sw = all(content, CompoundButton.class, new ArrayList<>());
        // The first two switches in layout order are expected to map to the lunar and date
        // settings.
        sw.get(0).performClick();
        sw.get(1).performClick();
        click(R.id.headerNext);
        assertEquals(1, Main.localStorage.getInt("calendar2DefaultBorder", 0));
        assertTrue(Main.localStorage.getBoolean("calendar2UseLunar", false) && AppInfo.calendarInfo.useLunar);
        assertTrue(Main.localStorage.getBoolean("calendar2UseDate", false));
        // Only a non-empty time span is checked, not its value.
        assertTrue(Main.localStorage.getString("calendar2TimeSpan", "").length() > 0);
        assertTrue(AppInfo.changeLayout);
        assertTrue(waitFor(() -> "Manual".equals(Main.curPage)));
    }

    @Test
    public void j19ManualStopShowingThenPreview() throws Exception {
        media.clear();
        // A 3000x2400 photo is used here for the canvas product, id 50.
        photo("Camera", "a.jpg", 3000, 2400);
        toAlbum(clearSaved(launch(), "canvas"), 50);
        chooseAndFinish(openAlbum(0), 1);
        assertTrue(on("Manual"));
        // Leaving the manual through the header's prev button stores its stop-showing flag and
        // moves on to ImagePreview.
        click(R.id.headerPrev);
        assertTrue(Main.localStorage.getBoolean("canvasStopShowManual", false));
        assertTrue(waitFor(() -> "ImagePreview".equals(Main.curPage)));
    }

    static String string(int id, Object... args) {
        // With arguments, the resource is formatted, as in the too-small message with its width
        // and height.
        return args.length == 0 ? RuntimeEnvironment.getApplication().getString(id) : RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void j13GoogleSignInListChooseSignOutThenPublicPhoto() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        Main main = toAlbum(clearSaved(launch(), "book2"), 2);
        // An empty token and a reset album list force the Google row to sign in again.
        AppInfo.GoogleAuthToken = "";
        AlbumModel.resetAlbumPicasa();
        GoogleSignIn.nextAccount = "amy@mail.example";
        // Row 1 of the album-type list starts the sign-in activity for a result, which the next
        // line picks up and answers OK.
        tap(R.id.choose_album_type, 1, 0);
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // More than one album must arrive and the spinner must be gone before the list is read.
        assertTrue(waitFor(() -> AlbumModel.picasaArray.size() > 1 && !Main.mSpinner.shown));
        assertTrue(AppInfo.GoogleAuthToken.startsWith("ya29.local-"));
        assertEquals("amy@mail.example", ((TextView) view(R.id.footerCent)).getText().toString());
        List<String> names = new ArrayList<>();
        for (AlbumModel.Album a : AlbumModel.picasaArray) names.add(a.albumName);
        assertTrue(names.toString(), names.contains("Garden") && names.contains("Seaside"));
        int n = AlbumModel.picasaArray.size();
        ((SwipeRefreshLayout.OnRefreshListener) get(view(R.id.choose_album_list_refresh), "mListener")).onRefresh();
        assertTrue(waitFor(() -> AlbumModel.picasaArray.size() == n && !((SwipeRefreshLayout) view(R.id.choose_album_list_refresh)).isRefreshing()));
        Fragment album = openAlbum(0);
        tap(R.id.choose_photo_content, 1, R.id.choose_photo_img);
        assertTrue(waitFor(() -> chosen().size() == 1 && chosen().get(0).URL != null));
        call(album, "goPrev");
        assertTrue(on("ChooseAlbum"));
        // With a cloud source signed in, the footer's next button signs out, clearing the token
        // and the album list.
        click(R.id.footerNext);
        assertEquals("", AppInfo.GoogleAuthToken);
        assertEquals(0, AlbumModel.picasaArray.size());
        // Row 4 lists public albums without sign-in: two albums are expected, the first holding 3
        // photos.
        tap(R.id.choose_album_type, 4, 0);
        assertTrue(waitFor(() -> AlbumModel.publicArray.size() == 2 && !Main.mSpinner.shown));
        assertEquals(3, AlbumModel.publicArray.get(0).albumSize);
        openAlbum(1);
        tap(R.id.choose_photo_content, 0, R.id.choose_photo_mag);
        View viewer = ((ViewGroup) view(R.id.choose_photo_viewpager)).getChildAt(0);
        // Selection from the viewer is tried only after its image has loaded as a bitmap.
        assertTrue(waitFor(() -> ((ImageView) viewer.findViewById(R.id.gallery_image)).getDrawable() instanceof BitmapDrawable));
        int had = chosen().size();
        viewer.findViewById(R.id.gallery_check).performClick();
        // Selecting in the viewer appends one photo, which gets a URL once it is fetched.
        assertTrue(waitFor(() -> chosen().size() == had + 1 && chosen().get(had).URL != null));
    }

    @Test
    public void j13InstagramSignInByCodeListsMedia() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        toAlbum(launch(), 2);
        AppInfo.InstagramAuthToken = "";
        // Row 3 of the album-type list opens a sign-in page in a WebView.
        tap(R.id.choose_album_type, 3, 0);
        // As the host's WebView would: the sign-in page loads, the user signs in, the server's redirect brings a code.
        WebView web = ShadowLastWebView.last;
        WebViewClient client = shadowOf(web).getWebViewClient();
        String signIn = shadowOf(web).getLastLoadedUrl();
        client.onPageFinished(web, signIn);
        // The sign-in URL is fetched without following redirects, so the Location header carries
        // the code.
        HttpURLConnection c = (HttpURLConnection) new URL(signIn).openConnection();
        c.setInstanceFollowRedirects(false);
        // Handing that URL to the client stands for the WebView navigating there after sign-in.
        client.shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        assertTrue(waitFor(() -> AlbumModel.igArray.size() > 0 && !Main.mSpinner.shown));
        assertTrue(AppInfo.InstagramAuthToken.length() > 0);
    }

    @Test
    public void tooSmallPhotoRefusedAndLowResolutionAsked() throws Exception {
        media.clear();
        photo("Camera", "small.jpg", 700, 500);
        photo("Camera", "low.jpg", 1000, 900);
        toAlbum(clearSaved(launch(), "book2"), 2);
        // Album 1 is Camera, listing small.jpg then low.jpg.
        openAlbum(1);
        tap(R.id.choose_photo_content, 0, R.id.choose_photo_img);
        // 700x500 is refused outright, and the message names both sizes.
        assertEquals(string(R.string.choose_photo_sizeTooSmall, 700, 500), alert());
        assertEquals(0, chosen().size());
        tap(R.id.choose_photo_content, 1, R.id.choose_photo_img);
        // 1000x900 prompts a low-resolution question, and confirming it accepts the photo.
        assertEquals(AppInfo.tx_reso_low, alert());
        alertOk();
        assertTrue(waitFor(() -> chosen().size() == 1 && chosen().get(0).fullPath.endsWith("low.jpg")));
    }

    @Test
    public void canvasRefusesUnsupportedFormat() throws Exception {
        media.clear();
        photo("Camera", "a.webp", 3000, 2400);
        toAlbum(clearSaved(launch(), "canvas"), 50);
        openAlbum(0);
        // The canvas product refuses the .webp file with a format alert and chooses nothing.
        tap(R.id.choose_photo_content, 0, R.id.choose_photo_img);
        assertEquals(string(R.string.choose_photo_canvas_format_invalid), alert());
        assertEquals(0, chosen().size());
    }

    @Test
    public void productLimitOffersToGoEdit() throws Exception {
        media.clear();
        for (int i = 0; i < 5; i++) photo("Camera", i + ".jpg", 1800, 1200);
        // Product id 11 is the note1 product.
        toAlbum(clearSaved(launch(), "note1"), 11);
        Fragment ph = openAlbum(0);
        int max = ProductInfo.curProduct.limit.max;
        // Taps max+1 photos, indices 0 to max, so max must be at most 4 with five photos; the last
        // tap hits the limit.
        for (int i = 0; i <= max; i++) tap(R.id.choose_photo_content, i, R.id.choose_photo_img);
        // The selection stops at max, and the last tap shows the limit alert instead.
        assertEquals(max, chosen().size());
        assertEquals(String.format(string(R.string.choose_photo_limitReachMsg), ProductInfo.curProduct.nameShort), alert());
        alertOk();
        // Confirming the limit alert leaves ChoosePhoto for editing.
        assertTrue(waitFor(() -> !"ChoosePhoto".equals(Main.curPage)));
    }

    @Test
    public void facebookAlbumsPagePhotoChosenAndExpiredTokenSendsBack() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        toAlbum(clearSaved(launch(), "book2"), 2);
        AlbumModel.resetAlbumFB();
        // With a page size of 1, the two albums arrive over separate requests, and the next
        // position is expected back at 0 when done.
        AppInfo.FacebookAlbumLimit = 1;
        // A token with null expiry is used for listing; further down, one expiring at epoch zero
        // counts as expired.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-local-token-1", "100000000000001", Arrays.asList("user_photos"), null));
        try {
            tap(R.id.choose_album_type, 2, 0);
            assertTrue(waitFor(() -> AlbumModel.fbArray.size() == 2 && AppInfo.FacebookAlbumNextPosition == 0 && !Main.mSpinner.shown));
            Fragment ph = openAlbum(0);
            assertEquals(3, ((List<?>) get(ph, "mGalleryList")).size());
            // Facebook photos carry remote http paths, not device files.
            assertTrue(((List<AlbumModel.Photo>) get(ph, "mGalleryList")).get(0).fullPath.startsWith("http"));
            tap(R.id.choose_photo_content, 0, R.id.choose_photo_img);
            assertTrue(waitFor(() -> chosen().size() == 1 && chosen().get(0).URL != null));
            call(ph, "goPrev");
            assertTrue(on("ChooseAlbum"));
            AccessToken.setCurrentAccessToken(new AccessToken("fb-local-token-1", "100000000000001", Arrays.asList("user_photos"), new Date(0)));
            // Opening an album with the expired token shows the token-expired alert for Facebook.
            tap(R.id.choose_album_list, 2, 0);
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            assertEquals(String.format(Locale.US, string(R.string.alert_token_expired), "Facebook"), alert());
            alertOk();
            assertTrue(on("ChooseAlbum"));
        } finally {
            AppInfo.FacebookAlbumLimit = 25;
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /** Chooses n device photos for book2 and goes on through the options and the manual to ImagePreview, which opens Rearrange first. */
    static void toRearrange(Main main, int n) throws Exception {
        toAlbum(clearSaved(main, "book2"), 2);
        chooseAndFinish(openAlbum(1), n);
        assertTrue(on("ChooseBorderColor"));
        click(R.id.headerNext);
        // The manual page is optional: waitFor returns false when its stop-showing flag is set,
        // and the click is then skipped.
        if (waitFor(() -> "Manual".equals(Main.curPage))) click(R.id.headerNext);
        // ImagePreview opens Rearrange first, so this waits for Rearrange with its view and no
        // spinner.
        assertTrue(waitFor(() -> "Rearrange".equals(Main.curPage) && page("Rearrange").getView() != null && !Main.mSpinner.shown));
    }

    @Test
    public void j20RearrangeByDragAndSave() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        photo("Camera", "b.jpg", 1800, 1200);
        toRearrange(launch(), 2);
        int first = FrameModels.getInstance().get(0).id, second = FrameModels.getInstance().get(1).id;
        ((DraggableItemAdapter<?>) get(page("Rearrange"), "mAdapter")).onMoveItem(0, 1);
        click(R.id.headerNext);
        assertTrue(waitFor(() -> "ImagePreview".equals(Main.curPage)));
        String saved = Main.localStorage.getString("book2FrameList", "");
        // The stored frame list has characters after its last bracket, so it is cut there before
        // parsing.
        FrameModels f = new Gson().fromJson(saved.substring(0, saved.lastIndexOf("]") + 1), FrameModels.class);
        assertEquals(second, f.get(0).id);
        assertEquals(first, f.get(1).id);
        // Only the two moved frames are flagged for update; the third is untouched.
        assertTrue(f.get(0).needUpdate && f.get(1).needUpdate && !f.get(2).needUpdate);
    }

    @Test
    public void j16ReplaceOnePhotoFromPreview() throws Exception {
        media.clear();
        photo("Camera", "a.jpg", 1800, 1200);
        photo("Camera", "b.jpg", 1800, 1200);
        String c = photo("Trip", "c.jpg", 1800, 1200);
        toRearrange(launch(), 2);
        click(R.id.headerNext);
        assertTrue(waitFor(() -> "ImagePreview".equals(Main.curPage) && page("ImagePreview").getView() != null && !Main.mSpinner.shown));
        Fragment ip = page("ImagePreview");
        int id = chosen().get(0).id;
        // Marks the first chosen photo's id for replacement before going back.
        ImageModels.setReplaceIdSet(new int[]{id});
        call(ip, "goPrev");
        assertTrue(on("ChooseAlbum"));
        // Album 3 is expected to list Trip's c.jpg first.
        openAlbum(3);
        tap(R.id.choose_photo_content, 0, R.id.choose_photo_img);
        assertTrue(waitFor(() -> "ImagePreview".equals(Main.curPage)));
        // The replacement keeps the old id but takes c's path, and the selection size stays at 2.
        assertEquals(c, chosen().getById(id).fullPath);
        assertEquals(2, chosen().size());
    }
}
