/*
 * Lets the user pick photos for the current product from a grid of album photos. When no album is
 * set, the grid shows the product's existing image list instead, and taps toggle each entry's
 * chosen flag. A tap goes through sizeCheck, which checks resolution and format, and then
 * updateCheckList, which adds or removes an ImageModel and queues a resize job. doResize works
 * through resizeQueue one job at a time on background threads and posts each result back to the UI
 * thread. Leaving the page polls every 100 ms until the queue is empty and no paging request is
 * running, then saves the list and navigates. The grid, the full-screen ViewPager and the paging
 * loaders all fill the shared mGalleryList, which the static PageFragment reaches through
 * currentContext.
 */
package tw.com.valreto.valreto.views.photo;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Footer;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.ZoomLayout;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.BorderColorInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class ChoosePhoto extends valreToPage {

    /**
     * Static pointer to the most recently constructed page. PageFragment and its static helpers
     * read every list, view and size through it, so the constructor must have run before the pager
     * creates any page.
     */
    static ChoosePhoto currentContext;

    /**
     * Root view returned by the base class; every findViewById on this page goes through it, and
     * it is also handed to Util.resizeImage.
     */
    View mView;
    GridLayoutManager mLayoutManager;
    GalleryAdapter mAdapter;
    RecyclerView mRecyclerView;
    /**
     * Grid rows bound since the last scroll stop, each paired with a flag telling whether its
     * fetch already started. The scroll listener reads the last rowPerPage entries when scrolling
     * stops and then clears the list.
     */
    ArrayList<QueueItem> mQueueList;
    /**
     * One entry per grid cell, shared by the grid adapter, the ViewPager and every loader. An
     * entry with an empty fullPath is a placeholder still waiting for its metadata. When
     * albumIndex is -1, positions here match imageList positions one to one.
     */
    ArrayList<AlbumModel.Photo> mGalleryList;
    /**
     * Latest RecyclerView scroll state; thumbnail and magnifier taps are ignored unless it equals
     * SCROLL_STATE_IDLE.
     */
    int mScrollState;

    FrameLayout mGallery;
    ViewPager mViewPager;
    ViewPagerAdapter vAdapter;

    /**
     * showGallery slides the full-screen pager up over the grid and hideGallery slides it back
     * down. fixFlicker is a zero-distance, zero-length translation started when either one ends,
     * just before the layout margin is moved to the final position.
     */
    Animation showGallery, hideGallery, fixFlicker;

    /**
     * Time of the last bind of a row whose thumbnails were not loaded yet. With thresholdT it
     * decides whether binds are spaced out enough (slow scrolling) to fetch a row at once.
     */
    long time = 0;
    long thresholdT = 60; //ms
    /**
     * Position of the last cell bound by the grid adapter.
     */
    int currIndex;
    /**
     * Static so a value set by renderAlbum holds for later binds. Rows within imagePerPage cells
     * of this position fetch their photos as soon as they are bound, whatever the scroll speed.
     */
    static int albumInitPosition;
    /**
     * Pending resize jobs. Status 0 means waiting and 1 means running. Callers start doResize only
     * when no job has status 1, so jobs run one after another.
     */
    ArrayList<ResizeItem> resizeQueue = new ArrayList<>();
    /**
     * Pending range fetches requested by pager pages. It uses the same status convention as
     * resizeQueue: 0 waiting, 1 running.
     */
    ArrayList<GetImageItem> getImagesQueue = new ArrayList<>();
    /**
     * Size of the resize batch when it started. doResize divides by it for the spinner percentage,
     * and a value of 0 turns that progress update off.
     */
    int queueNum = 0;
    /**
     * Progress counters for select-all: the photos added so far and the planned count, shown as a
     * spinner percentage.
     */
    int getNonChosenImageCurr = 0;
    int getNonChosenImageTotal = 0;
    Gson gson = new Gson();
    /**
     * Count of consecutive resize failures, shared by all jobs. Once it exceeds five the current
     * item is given up, and the count resets on any success.
     */
    public int imageNotReadyRetryNum = 0;

    /**
     * Set when the page starts to leave, so Facebook and paginated photo loaders stop chaining
     * further requests.
     */
    boolean forceStopGetPhotoApi = false;
    /**
     * True while a Facebook or paginated photo request is in flight. goPop and preCheck wait for
     * it to clear before they save and navigate.
     */
    boolean getPhotosInProgress = false;
    /**
     * Pager index last shown in the full-screen gallery. prevPressed scrolls the grid there when
     * the gallery closes.
     */
    int galleryPosition = 0;

    /**
     * imageListString is a JSON snapshot of imageList that goNext takes in no-album mode, so
     * restoreImageList can bring back unchosen entries if navigation is cancelled.
     */
    String imageListString,
            productGroup,
            productName;
    FrameModels frameList;
    ImageModels imageList;

    /**
     * One flag per imageList entry, true when its local file exists. checkImages fills it just
     * before preCheck removes the entries flagged false.
     */
    boolean[] imageCheckList;
    boolean stopShowManual;
    /**
     * When not null, the page picks a single photo to replace or insert. Element 0 holds the
     * target image id, or -999, which updateTitle shows as an insert. In this mode the footer and
     * Next button are not rendered and the chosen/total counters are left alone.
     */
    int[] replaceIdSet;
    ProductInfo.InputSize productSizeLimit;

    /**
     * Pixel sizes computed once in the constructor, together with the product's page limits.
     * chosen and total drive the header title and the book page growth.
     */
    int checkIconSizeL, marginSize, iconSize, iconRatio, thumbSize, thumbRatio, imagePerPage, rowPerPage, imagePerRow, thumbPadding, gridSize, pageNumMax, pageNumMin, addNum, chosen, total, initId, albumIndex, uriIndex;
    int galleryWidth, galleryHeight;
    /**
     * Album identifier passed to every thumbnail fetch and used as the Facebook Graph path root.
     */
    String albumID;

    /**
     * galleryShown is true while the pager covers the grid. oneImageChosen blocks a second pick
     * while a replace-mode pick is being handled. errorDecoding is set by doResize when an item
     * fails for good, and it stops preCheck before it navigates.
     */
    boolean galleryShown = false,
            oneImageChosen = false,
            errorDecoding = false;

    /**
     * Reads the current product and album from static models and derives all layout sizes. Any
     * exception restarts the app. The catch falls back to Main.mActivity because getActivity() is
     * still null while the fragment is being constructed.
     */
    public ChoosePhoto() {
        try {
            currentContext = this;
            mPageLayoutId = R.layout.choose_photo;
            mContentLayoutId = R.id.choose_photo_content;

            withHeader = true;
            withFooter = true;
            showNaviBar = false;

            productGroup = ProductInfo.curProduct.group;
            productName = ProductInfo.curProduct.productName;
            productSizeLimit = ProductInfo.curProduct.sizeLimit;
            // Per-product flag, stored under productName + "StopShowManual", that lets preCheck
            // skip the Manual page.
            stopShowManual = Main.localStorage.getBoolean(productName + "StopShowManual", false);
            replaceIdSet = ImageModels.getReplaceIdSet();
            imageListString = "";

            frameList = FrameModels.getInstance();
            // Lowest id handed to new images. refreshImageList never assigns an id below the frame
            // list's lastId.
            initId = frameList.lastId;

            //computing size

            galleryShown = false;

            pageNumMax = ProductInfo.curProduct.limit.max;
            pageNumMin = ProductInfo.curProduct.limit.min;
            addNum = ProductInfo.curProduct.price.addNum;
            total = 0;
            chosen = 0;

            // Padding starts at about 0.63% of the page width on each side. The cell size is then
            // rounded and the padding recomputed to centre the grid. Example: pageWidth 1080 gives
            // padding 7, width 1066, and gridSize round(355.33) = 355.
            thumbPadding = Math.round(DimensionInfo.layout.pageWidth * 0.0063f);
            galleryWidth = (DimensionInfo.layout.pageWidth - thumbPadding * 2);
            imagePerRow = 3;
            gridSize = Math.round((float) galleryWidth / (float) imagePerRow);
            // Width is snapped to a whole number of cells. In the example 3 * 355 = 1065, and the
            // 15 px left over split in two rounds to a padding of 8.
            galleryWidth = gridSize * imagePerRow;
            thumbPadding = Math.round((DimensionInfo.layout.pageWidth - galleryWidth) / 2f);

            galleryHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - DimensionInfo.layout.footerHeight - (thumbPadding * 2);
            // Rows needed to fill the visible grid height, plus two spare rows. Example: height
            // 1500 with gridSize 355 gives ceil(4.23) = 5, plus 2 = 7 rows, so imagePerPage is 21.
            rowPerPage = (int) (Math.ceil((float) galleryHeight / (float) gridSize)) + 2;
            imagePerPage = rowPerPage * imagePerRow;

            thumbRatio = 95;
            iconRatio = 25;
            // The thumbnail covers 95% of the cell, centred with half of the leftover as margin,
            // and icons are 25% of the thumbnail. Example: gridSize 355 gives thumbSize 337,
            // marginSize 9 and iconSize 84.
            thumbSize = Math.round((gridSize * thumbRatio) / 100f);
            marginSize = Math.round((float) (gridSize - thumbSize) / 2f);
            iconSize = Math.round((thumbSize * iconRatio) / 100f);
            // Size of the full-screen check and warning icons, a fifth of the page width: 216 px
            // on a 1080 px page.
            checkIconSizeL = Math.round(DimensionInfo.layout.pageWidth / 5f);

            // albumIndex -1 marks no-album mode. The grid then shows imageList itself, and taps
            // toggle chosen flags instead of adding or removing entries.
            albumIndex = (AlbumModel.curAlbum == null) ? -1 : 0;
            uriIndex = (AlbumModel.curAlbum == null) ? 0 : AlbumModel.curAlbum.uriIndex;
            albumID = (AlbumModel.curAlbum == null) ? "" : AlbumModel.curAlbum.bucketID;
            galleryShown = false;

            getImagesQueue = new ArrayList<>();
            imageList = ImageModels.getInstance();

            AppInfo.changeLayout = false;

            imageNotReadyRetryNum = 0;
            forceStopGetPhotoApi = false;
            getPhotosInProgress = false;

            // set total number of photos
            int numTmp = pageNumMin;
            if (productGroup.equals("GROUP_BOOK") && !productName.equals("book5")) {
                if (ProductInfo.curProduct.pageNum != 0) numTmp = ProductInfo.curProduct.pageNum;
                else while (imageList.size() > numTmp) numTmp = numTmp + addNum;
            } else numTmp = pageNumMax;

            chosen = imageList.size();
            total = numTmp;
        }
        catch (Exception e) {
            // getActivity() can be null here, so the shared Main.mActivity is used when it is a
            // FragmentActivity; if neither is available nothing happens.
            FragmentActivity a = getActivity();
            if (a == null && Main.mActivity instanceof FragmentActivity) a = (FragmentActivity) Main.mActivity;
            if (a != null) Util.restartApp(a);
        }
    }

    @Override
    public void onBackPressed() {
        prevPressed();
    }

    /**
     * Shared by the header's Prev button and the system back key. If the full-screen gallery is
     * open it only slides it away and returns the grid to the last viewed photo; otherwise it
     * starts leaving the page.
     */
    void prevPressed() {
        if (galleryShown) {
            galleryShown = false;
            mGallery.startAnimation(hideGallery);
            mGallery.setClickable(false);
            if (mRecyclerView != null) mRecyclerView.scrollToPosition(galleryPosition);
        } else goPrev();
    }

    /**
     * In no-album mode unchosen entries are dropped before leaving. queueNum takes the pending job
     * count so the spinner can show resize progress while goPop waits.
     */
    void goPrev() {
        if (albumIndex == -1) updateImageList();
        queueNum = resizeQueue.size();
        goPop();
    }

    /**
     * Re-runs itself every 100 ms. Each pass starts doResize if no job is running, so the queue
     * drains, and then it waits for any in-flight photo request. Once both are idle it saves the
     * list, page count and preload list, and goes back to ChooseAlbum. forceStopGetPhotoApi is set
     * first so loaders stop chaining new pages while it waits.
     */
    public void goPop() {
        forceStopGetPhotoApi = true;
        if (resizeQueue.size() > 0) {
            Main.mSpinner.start();
            int index = findResizeQueueIndex(1);
            if (index == -1) doResize();
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    goPop();
                }
            }, 100);
        } else if (getPhotosInProgress) {
            Main.mSpinner.start();
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    goPop();
                }
            }, 100);
        } else {
            queueNum = 0;
            // Saved under the per-product key productName + "ImageList", the same key onPause and
            // preCheck write.
            Main.localStorageW.putString(productName + "ImageList", gson.toJson(imageList)).apply();
            Util.updateLog("image list size: " + imageList.size());
            ProductInfo.curProduct.pageNum = total;
            updatePreLoadList();
            Util.uploadCorruptJPG();
            Main.navigate("ChooseAlbum", -1);
        }
    }

    /**
     * Copies the loaded gallery into the preLoadList of the current album entry in the array for
     * its type, so reopening that album skips refetching. Types other than the four listed leave
     * albumType at -1 and change nothing. Each case checks curAlbumIndex against the array size
     * first.
     */
    void updatePreLoadList() {
        int albumType = -1;
        switch (AlbumModel.curAlbumType) {
            case "Google":
                albumType = 0;
                break;
            case "Facebook":
                albumType = 1;
                break;
            case "Instagram":
                albumType = 2;
                break;
            case "Public":
                albumType = 3;
                break;
        }
        switch (albumType) {
            case 0:
                if (AlbumModel.curAlbumIndex < AlbumModel.picasaArray.size()) {
                    AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                    // For the auto backup album read through the Google photo API, the album size
                    // is set to the number of photos loaded so far, because that album's pages are
                    // appended as they arrive.
                    if (AppInfo.useGooglePhotoApi && AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).albumNameUnique.equals("AutoBackup") && AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).albumName.equals("Auto Backup"))
                        AlbumModel.picasaArray.get(AlbumModel.curAlbumIndex).albumSize = mGalleryList.size();
                }
                break;
            case 1:
                if (AlbumModel.curAlbumIndex < AlbumModel.fbArray.size())
                    AlbumModel.fbArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                break;
            case 2:
                if (AlbumModel.curAlbumIndex < AlbumModel.igArray.size())
                    AlbumModel.igArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                break;
            case 3:
                if (AlbumModel.curAlbumIndex < AlbumModel.publicArray.size())
                    AlbumModel.publicArray.get(AlbumModel.curAlbumIndex).preLoadList = new ArrayList<>(mGalleryList);
                break;
        }
    }

    /**
     * errorDecoding is cleared so only failures from this attempt stop preCheck. In no-album mode
     * the list is saved to imageListString before unchosen entries are removed, so
     * restoreImageList can undo it.
     */
    void goNext() {
        errorDecoding = false;
        if (albumIndex == -1) {
            imageListString = gson.toJson(imageList);
            updateImageList();
        }
        queueNum = resizeQueue.size();
        preCheck();
    }

    /**
     * Uses the same 100 ms polling as goPop until resizing and paging are idle. It then checks, in
     * order: decode failures, missing files, missing resize outputs, image details, and the
     * product rules, before it navigates. Each check that fails returns without navigating.
     */
    void preCheck() {
        forceStopGetPhotoApi = true;
        AppInfo.buyAlbum = false;
        if (resizeQueue.size() > 0) {
            Main.mSpinner.start();
            int index = findResizeQueueIndex(1);
            if (index == -1) doResize();
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    preCheck();
                }
            }, 100);
        } else if (getPhotosInProgress) {
            Main.mSpinner.start();
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    preCheck();
                }
            }, 100);
        } else {
            updatePreLoadList();
            queueNum = 0;

            // A job was given up in this attempt, and doResize has already alerted. The page stays
            // open with the spinner stopped and the title recounted from the entries left.
            if (errorDecoding) {
                Main.mSpinner.stop();
                chosen = imageList.size();
                updateTitle();
                return;
            }

            // Entries whose file is gone are removed. The callback finds each entry's flag by its
            // position in imageList.
            checkImages();
            imageList.remove(new ImageModels.modelCallback() {
                @Override
                public boolean callback(ImageModels.ImageModel m) {
                    return !imageCheckList[imageList.indexOf(m)];
                }
            });

            // A size mismatch means at least one chosen file went missing. The user is alerted
            // and, after OK, sent back through goPrev without saving.
            if (imageList.size() != imageCheckList.length) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        new Alert("alert")
                                .setMsgId(R.string.choose_photo_checkImageIntegrityError)
                                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    public void onClick() {
                                        goPrev();
                                    }
                                })
                                .show();
                    }
                });
                return;
            }

            // Picks the entries that still need a resize: those with no URL yet, canvas entries
            // without the "-ori" copy, and, when filters are on, entries without the first
            // filter's thumbnail file.
            ArrayList<ImageModels.ImageModel> tempImages = imageList.filter(new ImageModels.modelCallback() {
                @Override
                public boolean callback(ImageModels.ImageModel m) {
                    boolean update = (m.URL == null);
                    if (productGroup.equals("GROUP_CANVAS") && !new File(m.URL + "-ori").exists())
                        // check original file
                        update = true;
                    if (AppInfo.filterEnable && !new File(m.URL + "-" + AppInfo.filterType[0]).exists())
                        // check thumbnail file
                        update = true;
                    return update;
                }
            });
            // Queues those entries as a new batch, starts the first job and re-enters preCheck
            // after 100 ms. That call goes back through the polling branch until the queue is
            // empty, and then all checks run again.
            if (tempImages.size() > 0) {
                Main.mSpinner.start();
                for (int i = 0; i < tempImages.size(); i++)
                    resizeQueue.add(new ResizeItem(tempImages.get(i).fullPath, tempImages.get(i).exifOrientation, 0));
                queueNum = resizeQueue.size();
                doResize();
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        preCheck();
                    }
                }, 100);
                return;
            }
            Main.localStorage.edit().putString(productName + "ImageList", gson.toJson(imageList)).apply();
            Util.updateLog("image list size: " + imageList.size());
            ProductInfo.curProduct.pageNum = total;

            // Reads pixel size, date text, ISO and camera model for every entry, in imageList
            // order.
            ArrayList<ImageDetail> image_detail = getImageDetail();

            int ww, hh;
            // For EXIF orientations 5 to 8 the width and height read from the file are swapped, so
            // ww and hh are the displayed sizes.
            for (int i = 0; i < imageList.size(); ++i) {
                if (imageList.get(i).exifOrientation <= 4) {
                    ww = image_detail.get(i).width;
                    hh = image_detail.get(i).height;
                } else {
                    hh = image_detail.get(i).width;
                    ww = image_detail.get(i).height;
                }
                // Landscape when 80% of the width still exceeds the height, portrait in the
                // mirrored case, square otherwise. Example: 4000x3000 gives 3200 > 3000, so "L".
                // 3000x3200 fails both tests (2400 > 3200 and 2560 > 3000 are false), so "S".
                if (Math.round(ww * 0.8f) > hh) imageList.get(i).orientation = "L";
                else if (Math.round(hh * 0.8f) > ww) imageList.get(i).orientation = "P";
                else imageList.get(i).orientation = "S";
                imageList.get(i).original_width = ww;
                imageList.get(i).original_height = hh;
                imageList.get(i).image_ISO = image_detail.get(i).image_ISO;
                // Scale of the resized copy against the displayed original. Example: a resized
                // width of 1200 against ww 4000 gives 0.3.
                imageList.get(i).ratio = imageList.get(i).width / (float) ww;

                // Keeps only the text before the first space, so a date-time tag keeps its date
                // part.
                String[] text = image_detail.get(i).text.split(" ");
                if (text.length > 0) imageList.get(i).text = text[0];
                else imageList.get(i).text = "";
                imageList.get(i).model_name = image_detail.get(i).model_name;
            }
            // Normal mode. The keychain group needs photos in pairs; an odd count restores the
            // list and stays on the page.
            if (imageList.size() > 0) {
                if (replaceIdSet == null) {
                    if (productGroup.equals("GROUP_KEYCHAIN") && imageList.size() % 2 != 0) {
                        Main.mSpinner.stop();
                        new Alert("alert").setMsgId(R.string.choose_photo_notPairWarn).show();
                        restoreImageList();
                    } else {
                        String nextPage;
                        // Products with a single border colour, except the two sanrio products,
                        // skip ChooseBorderColor. They show Manual first when it has images and
                        // the user has not turned it off.
                        if (BorderColorInfo.border.get(ProductInfo.curProduct.id).size() == 1 && !productName.equals("sanrio") && !productName.equals("sanrioS")) {
                            if (ProductInfo.curProduct.manual.image.length != 0 && !stopShowManual)
                                nextPage = "Manual";
                            else nextPage = "ImagePreview";
                        } else if (productName.equals("canvas2") && AppInfo.canvas_padd_num == 1) {
                            Main.localStorageW.putInt(productName + "DefaultBorder", 0).apply();
                            nextPage = "ImagePreview";
                        } else nextPage = "ChooseBorderColor";

                        if (replaceIdSet != null) nextPage = "ImagePreview";
                        // suggestNum 0 means no suggestion. Otherwise, below suggestNum the user
                        // is asked: "choose more" restores the list and stays, and "no thanks"
                        // continues to the chosen page. The message shows suggestNum - 2 and
                        // suggestNum.
                        if (ProductInfo.curProduct.price.suggestNum == 0 || total >= ProductInfo.curProduct.price.suggestNum) {
                            Util.uploadCorruptJPG();
                            Main.navigate(nextPage, 1);
                        } else {
                            final String finalNextPage = nextPage;
                            Main.mSpinner.stop();
                            new Alert("confirm")
                                    .setMsg(String.format(getString(R.string.choose_photo_suggestPageNumMsg), ProductInfo.curProduct.price.suggestNum - 2, ProductInfo.curProduct.price.suggestNum))
                                    .setLeftButton(R.string.choose_photo_chooseMore, new Alert.AlertJListener() {
                                        public void onClick() {
                                            restoreImageList();
                                        }
                                    })
                                    .setRightButton(R.string.choose_photo_noThanks, new Alert.AlertJListener() {
                                        public void onClick() {
                                            Util.uploadCorruptJPG();
                                            Main.navigate(finalNextPage, 1);
                                        }
                                    })
                                    .setDismissible(2)
                                    .show();
                        }
                    }
                } else {
                    // Replace mode skips every product check and opens ImagePreview.
                    Util.uploadCorruptJPG();
                    Main.navigate("ImagePreview", 1);
                }
            } else {
                // Nothing is left to print: alert, and in no-album mode bring back the entries
                // removed by goNext.
                Main.mSpinner.stop();
                new Alert("alert").setMsgId(R.string.choose_photo_noImageWarn).show();
                restoreImageList();
            }
        }
    }

    /**
     * Only in no-album mode, where goNext took the snapshot. The snapshot is parsed with Gson and
     * made the shared instance through updateInstance. When parsing yields null, imageList falls
     * back to the current singleton instead.
     */
    void restoreImageList() {
        if (albumIndex == -1) {
            ImageModels genresList = gson.fromJson(imageListString, new TypeToken<ImageModels>() {
            }.getType());
            imageList = ImageModels.getInstance();
            if (genresList != null) {
                imageList = genresList;
                ImageModels.updateInstance(genresList);
            }
        }
    }

    /**
     * Drops every entry whose chosen flag is false. This is only called in no-album mode, where
     * deselecting clears the flag instead of removing the entry.
     */
    void updateImageList() {
        Util.updateLog("update image list");
        imageList.remove(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel m) {
                return !m.chosen;
            }
        });
    }

    /**
     * Flags each entry whose local file exists. For cloud photos the local file is the URL with
     * its last "-" suffix cut off, for example ".../img-1" becomes ".../img". A null path or a
     * null URL counts as missing.
     */
    void checkImages() {
        imageCheckList = new boolean[imageList.size()];
        for (int i = 0; i < imageList.size(); i++) {
            String tempPath = imageList.get(i).fullPath;
            if ((tempPath != null) && (imageList.get(i).URL != null)) {
                if (tempPath.contains("http://") || tempPath.contains("https://"))
                    tempPath = imageList.get(i).URL.substring(0, imageList.get(i).URL.lastIndexOf("-"));
                File file = new File(tempPath);
                if (file.exists()) imageCheckList[i] = true;
                else imageCheckList[i] = false;
            } else imageCheckList[i] = false;
        }
    }

    /**
     * For each entry it decodes only the image bounds (no pixel buffer), then reads the first
     * available date tag, the ISO (default 100) and the camera model from EXIF. Cloud and canvas
     * entries read EXIF from their stored copy and re-derive the orientation, swapping the entry's
     * width and height when it changes between the 1-4 and 5-8 groups. A file that cannot be
     * opened adds no detail.
     */
    ArrayList<ImageDetail> getImageDetail() {
        String[] EXIF_sqlite;
        // The original and digitized date tags are only asked for on API 24 and up; older versions
        // read just TAG_DATETIME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            EXIF_sqlite = new String[]{ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_DATETIME};
        else EXIF_sqlite = new String[]{ExifInterface.TAG_DATETIME};

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        ArrayList<ImageDetail> tempArray = new ArrayList<>();
        FileInputStream input = null;
        for (int i = 0; i < imageList.size(); i++) {
            // Local photos use fullPath for both bounds and EXIF. Canvas entries take EXIF from
            // URL + "-ori". Cloud entries use the local copy (URL without its last "-" suffix) for
            // both, which takes priority over the canvas path.
            String fullPath = null;
            // path whose EXIF data is read for cloud and canvas images
            String exifPath = null;
            boolean isCloudImage = false;
            if (productGroup.equals("GROUP_CANVAS")) {
                isCloudImage = true;
                exifPath = imageList.get(i).URL + "-ori";
            }
            if (imageList.get(i).fullPath.contains("http://") || imageList.get(i).fullPath.contains("https://")) {
                isCloudImage = true;
                fullPath = imageList.get(i).URL.substring(0, imageList.get(i).URL.lastIndexOf("-"));
                exifPath = fullPath;
            } else fullPath = imageList.get(i).fullPath;

            int width = 0, height = 0, iso = 100;
            String text = "";
            String model_name = "";

            File imageFile = new File(fullPath);
            try {
                input = new FileInputStream(imageFile);
                BitmapFactory.decodeFileDescriptor(input.getFD(), null, options);
                width = options.outWidth;
                height = options.outHeight;
                ExifInterface exif = null;
                try {
                    if (isCloudImage) {
                        exif = new ExifInterface(exifPath);
                        int orientation = -1;
                        // For JPEG paths, and unless noMetaReader is set, the orientation comes
                        // from the metadata-extractor library on imageFile. Its own exceptions
                        // leave -1, which becomes normal. Any other exception falls back to
                        // ExifInterface.
                        if (!AppInfo.noMetaReader && (exifPath.toLowerCase().contains(".jpg") || exifPath.toLowerCase().contains(".jpeg"))) {
                            try {
                                Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
                                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                if (directory != null) try {
                                    orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                } catch (MetadataException e) {
                                    e.printStackTrace();
                                }
                            } catch (ImageProcessingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            }
                            if (orientation == -1) orientation = ExifInterface.ORIENTATION_NORMAL;
                        } else orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int exifOrientation = orientation;
                        // EXIF orientation is defined for 1 to 8, so 0 and values of 9 or more are
                        // treated as 1 (normal).
                        if (orientation == 0 || orientation >= 9) exifOrientation = 1;
                        // Values 5 to 8 rotate the image by a quarter turn, so crossing between
                        // the groups swaps the stored size. Example: old value 4 and new value 6
                        // turn 1200x900 into 900x1200.
                        if (exifOrientation >= 5 && imageList.get(i).exifOrientation < 5 || exifOrientation < 5 && imageList.get(i).exifOrientation >= 5) {
                            int temp = imageList.get(i).width;
                            imageList.get(i).width = imageList.get(i).height;
                            imageList.get(i).height = temp;
                        }
                        imageList.get(i).exifOrientation = exifOrientation;
                    } else exif = new ExifInterface(fullPath);
                    // The first non-null tag in EXIF_sqlite order wins, so the original date is
                    // preferred when it is present.
                    for (int j = 0; j < EXIF_sqlite.length; j++) {
                        text = exif.getAttribute(EXIF_sqlite[j]);
                        if (text != null) break;
                    }
                    iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 100);
                    model_name = exif.getAttribute(ExifInterface.TAG_MODEL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Missing tags become empty strings, so the split in preCheck and the trim below
                // always have a value to work on.
                if (text == null) text = "";
                if (model_name == null) model_name = "";
                else model_name = model_name.trim();
                // Replaces '/', ':' and '-' with '.', so "YYYY:MM:DD hh:mm:ss" becomes "YYYY.MM.DD
                // hh.mm.ss".
                text = text.replaceAll("[/:-]", ".");
                tempArray.add(new ImageDetail(width, height, text, iso, model_name));
                input.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempArray;
    }

    /**
     * Entry point for a grid tap or a pager check tap. It works out whether the photo is already
     * chosen; in album mode a new pick at pageNumMax is refused, with an offer to go on to
     * editing. It then runs the resolution and format checks. An already chosen photo skips every
     * check, so deselecting always goes through.
     */
    void sizeCheck(final int index) {
        int chosenNumber = imageList.filterNumber(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel m) {
                return m.chosen;
            }
        });
        final AlbumModel.Photo photo = mGalleryList.get(index);
        boolean isChosen = false;
        if (albumIndex == -1) isChosen = imageList.get(index).chosen;
        else {
            // Placeholders (empty fullPath) are never looked up and count as not chosen.
            if (photo.fullPath.length() > 0) {
                int temIndex = findImageIndex(photo.fullPath);
                if (temIndex != -1) isChosen = true;
                if (replaceIdSet == null && !isChosen && chosenNumber == pageNumMax) {
                    new Alert("confirm")
                            .setMsg(String.format(getString(R.string.choose_photo_limitReachMsg), ProductInfo.curProduct.nameShort))
                            .setLeftButton(R.string.choose_photo_keepChoose)
                            .setRightButton(R.string.choose_photo_goEdit, new Alert.AlertJListener() {
                                public void onClick() {
                                    goNext();
                                }
                            })
                            .show();
                    return;
                }
            }
        }

        final int width = photo.width;
        final int height = photo.height;
        int sizeCheck = sizeCheckCore(width, height, photo.fullPath);

        boolean isImage = true;
        if (photo.fullPath.contains("http://") || photo.fullPath.contains("https://")) {
            String mimeType;
            if (photo.fullPath.contains(AppInfo.GooglePhotoTagS) && photo.fullPath.contains(AppInfo.GooglePhotoTagE)) {
                int endIndex, startIndex;
                startIndex = photo.fullPath.lastIndexOf("|");
                endIndex = photo.fullPath.lastIndexOf(AppInfo.GooglePhotoTagE);
                mimeType = photo.fullPath.substring(startIndex + 1, endIndex);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(photo.fullPath).toLowerCase();
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if ((mimeType != null) && mimeType.startsWith("image")) isImage = true;
            else isImage = false;
        }
        // Canvas products accept only paths that contain .jpg, .jpeg or .png anywhere, in any
        // letter case.
        if (productGroup.equals("GROUP_CANVAS") && !photo.fullPath.toLowerCase().contains(".jpg") && !photo.fullPath.toLowerCase().contains(".jpeg") && !photo.fullPath.toLowerCase().contains(".png"))
            isImage = false;

        // The first pick of an unchosen photo sends one add-to-wishlist event and sets
        // AppInfo.addToWishlist, so later picks send none.
        if (getContext() != null && !isChosen && !AppInfo.addToWishlist) {
            AppInfo.addToWishlist = true;
            Util.EventAddToWishlist(getContext(), ProductInfo.curProduct.nameShort, ProductInfo.curProduct.productId);
        }

        // A clean size on an image, or any deselect, goes straight to updateCheckList. Non-images
        // get a format alert. Size code -1 is a hard refusal, while 2 asks for confirmation and
        // toggles only on continue.
        if ((sizeCheck == 0 && isImage) || isChosen) updateCheckList(index);
        else if (!isImage)
            new Alert("alert").setMsgId(R.string.choose_photo_canvas_format_invalid).show();
        else {
            switch (sizeCheck) {
                case -1:
                    new Alert("alert")
                            .setMsg(String.format(getString(R.string.choose_photo_sizeTooSmall), width, height))
                            .show();
                    break;
                case 1:
                    new Alert("confirm")
                            .setTitleId(R.string.choose_photo_sizeCheckTitle)
                            .setMsg(getString(R.string.choose_photo_badAspectRatio, width, height))
                            .setLeftButton(R.string.choose_photo_sizeCheckCancel)
                            .setRightButton(R.string.choose_photo_sizeCheckContinue, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    updateCheckList(index);
                                }
                            })
                            .setDismissible(2)
                            .show();
                    break;
                case 2:
                    new Alert("confirm")
                            .setTitleId(R.string.choose_photo_sizeCheckTitle)
                            .setMsg(AppInfo.tx_reso_low)
                            .setLeftButton(R.string.choose_photo_sizeCheckCancel)
                            .setRightButton(AppInfo.tx_like_print, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    updateCheckList(index);
                                }
                            })
                            .setDismissible(2)
                            .show();
                    break;
            }
        }
    }

    /**
     * Puts the long side in width, then returns -1 when either side is below the minimum, 2 when
     * the short side is below shortSize or the long side below longSize, and 0 otherwise. Example:
     * 800x1200 with minimum 500, long 1500 and short 1000 becomes 1200x800 and returns 2. Cloud
     * paths use the cloud minimum when that is smaller. Instagram albums read through the new API
     * always return 0.
     */
    int sizeCheckCore(int width, int height, String fullPath) {
        int switcher;
        if (width < height) {
            switcher = height;
            height = width;
            width = switcher;
        }

        boolean isCloud = (fullPath.contains("http://") || fullPath.contains("https://"));
        boolean isCanvas = productGroup.equals("GROUP_CANVAS");
        int size_min = isCanvas ? AppInfo.sizeMinCanvas : AppInfo.sizeMin;
        if (isCloud && AppInfo.sizeMinCloud < size_min) size_min = AppInfo.sizeMinCloud;
        int longSize = productSizeLimit.longSize;
        int shortSize = productSizeLimit.shortSize;
        int result = 0;
        if (!AppInfo.InstagramNewApi || !AlbumModel.curAlbumType.equals("Instagram")) {
            if (width < size_min || height < size_min) result = -1;
            else if (height < shortSize || width < longSize) result = 2;
        }
        return result;
    }

    /**
     * Toggles one photo. No-album mode flips the chosen flag. Album mode checks presence in
     * imageList and repeats the limit check, since dialogs and doResize also call this directly.
     * It then removes the entry, adds it and starts a resize, or runs the replace-mode flow. It
     * ends by redrawing the cell and pager page and updating counts.
     */
    void updateCheckList(final int index) {
        int chosenNumber = imageList.filterNumber(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel m) {
                return m.chosen;
            }
        });
        final AlbumModel.Photo photo = mGalleryList.get(index);
        int tempIndex = findImageIndex(photo.fullPath);
        boolean isChosen = false;
        String filePath = photo.fullPath;
        if (albumIndex == -1) {
            isChosen = imageList.get(index).chosen;
            if (replaceIdSet == null)
                imageList.get(index).chosen = !isChosen;
        } else {
            if (tempIndex != -1) isChosen = true;
            if (replaceIdSet == null && !isChosen && chosenNumber == pageNumMax) {
                new Alert("confirm")
                        .setMsg(String.format(getString(R.string.choose_photo_limitReachMsg), ProductInfo.curProduct.nameShort))
                        .setLeftButton(R.string.choose_photo_keepChoose)
                        .setRightButton(R.string.choose_photo_goEdit, new Alert.AlertJListener() {
                            public void onClick() {
                                goNext();
                            }
                        })
                        .show();
                return;
            }
        }
        if (isChosen) {
            if (replaceIdSet == null) {
                if (albumIndex != -1) {
                    // Deselecting drops waiting resize jobs for that path. A running job (status
                    // 1) stays and finds no entry when it finishes.
                    for (int i = resizeQueue.size() - 1; i >= 0; i--) {
                        if (resizeQueue.get(i).fullPath.equals(imageList.get(tempIndex).fullPath) && resizeQueue.get(i).status != 1)
                            resizeQueue.remove(i);
                    }
                    imageList.remove(tempIndex);
                }
            } else if (!oneImageChosen) {
                oneImageChosen = true;
                // The target id -999 means insert, and inserting a photo already in the list is
                // refused.
                if (replaceIdSet[0] == -999)
                    new Alert("alert")
                            .setMsgId(R.string.choose_photo_alreadyChosen)
                            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                public void onClick() {
                                    oneImageChosen = false;
                                }
                            })
                            .show();
                else {
                    if (imageList.getById(replaceIdSet[0]).fullPath.equals(photo.fullPath))
                        new Alert("alert")
                                .setMsgId(R.string.choose_photo_exchangeImageSame)
                                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    public void onClick() {
                                        oneImageChosen = false;
                                    }
                                })
                                .show();
                    else {
                        new Alert("confirm")
                                .setMsgId(R.string.choose_photo_exchangeImage)
                                .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                                    public void onClick() {
                                        oneImageChosen = false;
                                    }
                                })
                                .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    public void onClick() {
                                        // Swaps ids in three steps through a temporary -1, so each
                                        // getById call finds exactly one entry. Example: tapped id
                                        // 3 and target 7 go 3 to -1, then 7 to 3, then -1 to 7.
                                        // The pair is stored for the next page, which is opened by
                                        // goNext.
                                        int replaceId = replaceIdSet[0];
                                        int tempImgId = imageList.get(tempIndex).id;
                                        imageList.getById(tempImgId).id = -1;
                                        imageList.getById(replaceId).id = tempImgId;
                                        imageList.getById(-1).id = replaceId;
                                        imageList.swap(replaceId, tempImgId);
                                        ImageModels.setReplaceIdSet(new int[]{tempImgId, replaceId});
                                        oneImageChosen = false;
                                        goNext();
                                    }
                                })
                                .show();
                    }
                }
            }
        } else if (replaceIdSet == null) {
            if (albumIndex != -1) {
                refreshImageList(photo, 0);
                int queueIndex = findResizeQueueIndex(1);
                if (queueIndex == -1) doResize();
            }
        } else if (!oneImageChosen) {
            oneImageChosen = true;
            // Replacing with an unchosen photo resizes it on a worker thread first. Empty URL or
            // negative width aborts with an alert. Otherwise refreshImageList(photo, 1) replaces
            // the target entry, the resize result is copied into the entry with that path, and
            // goNext runs on the UI thread, after an alert for an unsupported format.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Main.mSpinner.start();
                    int tempIndex = -1;
                    Util.resizeOutParams resizeResult = Util.resizeImage(photo.fullPath, photo.orientation, productGroup.equals("GROUP_CANVAS"), mView);
                    Main.mSpinner.stop();
                    if ((resizeResult.URL.length() == 0) || resizeResult.width < 0) {
                        Main.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Alert("alert")
                                        .setTitleId(R.string.choose_photo_errorDecodeTitle)
                                        .setMsgId(R.string.choose_photo_errorDecodeCurrentMsg)
                                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                            public void onClick() {
                                                oneImageChosen = false;
                                            }
                                        })
                                        .show();
                            }
                        });
                        return;
                    }
                    refreshImageList(photo, 1);
                    for (int i = 0; i < imageList.size(); i++) {
                        if (imageList.get(i).fullPath.equals(photo.fullPath)) tempIndex = i;
                    }
                    if (tempIndex != -1) {
                        imageList.get(tempIndex).width = resizeResult.width;
                        imageList.get(tempIndex).height = resizeResult.height;
                        imageList.get(tempIndex).URL = resizeResult.URL;
                        if (!resizeResult.valid) {
                            Main.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Alert("alert")
                                            .setTitleId(R.string.choose_photo_unsupportFormatTitle)
                                            .setMsgId(R.string.choose_photo_unsupportFormatCurrentMsg)
                                            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                public void onClick() {
                                                    goNext();
                                                }
                                            })
                                            .show();
                                }
                            });
                        } else Main.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // leaving the page must happen on the main thread
                                goNext();
                            }
                        });
                    }
                }
            }).start();
        }
        // The holder is null when the cell is off screen, and updateCheck then skips it. The pager
        // page is refreshed with reset true, so its zoom is kept.
        if (mAdapter != null) {
            ViewHolder holder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(index);
            mAdapter.updateCheck(holder, index);
        }
        PageFragment.updateCurrentView(true);
        // Recounts chosen entries. Books other than book5 grow total in addNum steps, capped at
        // pageNumMax. Example: total 24, addNum 4, count 26 adds ceil(2 / 4) * 4 = 4, so total is
        // 28. With total 38, count 39 and max 40, a step of 4 would pass 40, so only 2 are added.
        if (replaceIdSet == null) {
            int count = 0;
            for (int i = 0; i < imageList.size(); i++) {
                if (imageList.get(i).chosen) count++;
            }
            int add = 0;
            if (productGroup.equals("GROUP_BOOK") && !productName.equals("book5") && count <= pageNumMax && count >= pageNumMin && count > total) {
                int addNum_temp = (int) Math.ceil((float) (count - total) / (float) addNum) * addNum;
                if (total + addNum_temp > pageNumMax) add = pageNumMax - total;
                else add = addNum_temp;
            }
            chosen = count;
            total += add;
            updateTitle();
        }
    }

    /**
     * Takes the first waiting job, marks it running and shows batch progress, then resizes on a
     * new thread. The result goes into the imageList entry with the same fullPath. Back on the UI
     * thread the job is removed, or reset to waiting after a failure, and the next job is
     * scheduled 1 ms later, or 500 ms after a failure.
     */
    void doResize() {
        final int index = findResizeQueueIndex(0);
        if (index == -1) return;
        final ResizeItem resizeItem = resizeQueue.get(index);
        resizeItem.status = 1;
        final String paraPath = resizeItem.fullPath;
        final int paraOrientation = resizeItem.orientation;
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (queueNum > 0) {
                    // Counts this job as done. Example: queueNum 10 with 4 jobs left gives (10 - 4
                    // + 1) * 100 / 10 = 70. The integer division happens before Math.round.
                    int result = Math.round((queueNum - resizeQueue.size() + 1) * 100 / queueNum);
                    Main.mSpinner.update(result, R.string.choose_photo_processImage);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                int imageIndex, tempIndex;
                boolean imageNotReady = true, imageSizeTooSmall = false;
                Util.resizeOutParams resizeResult = Util.resizeImage(paraPath, paraOrientation, productGroup.equals("GROUP_CANVAS"), mView);
                imageIndex = -1;
                for (int i = 0; i < imageList.size(); i++) {
                    if (imageList.get(i).fullPath.equals(paraPath)) {
                        imageIndex = i;
                        break;
                    }
                }
                tempIndex = -1;
                for (int i = 0; i < mGalleryList.size(); i++) {
                    if (mGalleryList.get(i).fullPath.equals(paraPath)) {
                        tempIndex = i;
                        break;
                    }
                }
                // imageIndex -1 means the entry was removed while resizing, so the result is
                // dropped and the job finishes.
                if (imageIndex != -1) {
                    // An empty URL or a negative width is a failure, and a negative width means
                    // the image is too small. After more than five consecutive failures the item
                    // is given up: errorDecoding is set, and the entry is unchosen or removed
                    // directly when it is not in the gallery, or else toggled off through
                    // updateCheckList on the UI thread.
                    if (resizeResult.URL.length() == 0 || resizeResult.width < 0) {
                        imageNotReadyRetryNum++;
                        if (resizeResult.width < 0) imageSizeTooSmall = true;
                        if (imageNotReadyRetryNum > 5) {
                            imageNotReadyRetryNum = 0;
                            errorDecoding = true;
                            if (tempIndex == -1) {
                                if (albumIndex == -1) imageList.get(imageIndex).chosen = false;
                                else imageList.remove(imageIndex);
                            }
                            final boolean finalImageSizeTooSmall = imageSizeTooSmall;
                            final int myImageIndex = imageIndex, myPreviewIndex = tempIndex;
                            Main.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalImageSizeTooSmall) {
                                        new Alert("alert")
                                                .setMsgId(R.string.choose_photo_sizeErrorFound)
                                                .show();
                                    } else {
                                        new Alert("alert")
                                                .setTitleId(R.string.choose_photo_errorDecodeTitle)
                                                .setMsg(String.format(getString(R.string.choose_photo_errorDecodeMsg), myImageIndex + 1))
                                                .show();
                                    }
                                    if (myPreviewIndex != -1 && myPreviewIndex < mGalleryList.size())
                                        updateCheckList(myPreviewIndex);
                                }
                            });
                            imageNotReady = false;
                        }
                    } else {
                        // Success clears the failure count and stores the resized size and URL. An
                        // invalid result keeps the entry but alerts that its format is
                        // unsupported.
                        imageNotReadyRetryNum = 0;
                        imageList.get(imageIndex).width = resizeResult.width;
                        imageList.get(imageIndex).height = resizeResult.height;
                        imageList.get(imageIndex).URL = resizeResult.URL;
                        if (!resizeResult.valid) {
                            final int myImageIndex = imageIndex;
                            Main.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Alert("alert")
                                            .setTitleId(R.string.choose_photo_unsupportFormatTitle)
                                            .setMsg(String.format(getString(R.string.choose_photo_unsupportFormatMsg), myImageIndex + 1))
                                            .show();
                                }
                            });
                        }
                        imageNotReady = false;
                    }
                } else imageNotReady = false;
                // A failed item goes back to status 0 and is retried. A finished one is removed.
                // Both happen on the UI thread.
                if (imageNotReady) {
                    if (imageSizeTooSmall) Util.updateLog("Image Size Too Small");
                    else Util.updateLog("Image Not Ready");
                } else {
                    imageNotReadyRetryNum = 0;
                }
                final boolean finalImageNotReady = imageNotReady;
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed job goes back to status 0, so findResizeQueueIndex(0) picks the
                        // same job again. A finished job is removed by object because its index
                        // may have shifted meanwhile.
                        if (finalImageNotReady) resizeItem.status = 0;
                        else resizeQueue.remove(resizeItem);
                        Util.setTimeout(new Util.timeoutCallback() {
                            @Override
                            public void runCallback() {
                                int index = findResizeQueueIndex(1);
                                if (index == -1) doResize();
                            }
                        }, (finalImageNotReady) ? 500 : 1);
                    }
                });
            }
        }).start();
    }

    /**
     * After confirmation, no-album mode clears every flag, while album mode removes only entries
     * from the current album and keeps picks from other albums. Waiting resize jobs are dropped.
     * For books left with nothing chosen it offers to reset the frame list, and the title and
     * checks are redrawn.
     */
    void deselectAll() {
        new Alert("confirm")
                .setMsgId(R.string.choose_photo_deselectAllMsg)
                .setLeftButton(R.string.alert_cancel)
                .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                    public void onClick() {
                        if (albumIndex == -1) {
                            for (int i = 0; i < imageList.size(); i++) {
                                if (imageList.get(i).chosen) imageList.get(i).chosen = false;
                            }
                        } else {
                            imageList.remove(new ImageModels.modelCallback() {
                                @Override
                                public boolean callback(ImageModels.ImageModel m) {
                                    return m.albumName.equals(AlbumModel.curAlbum.albumNameUnique);
                                }
                            });
                        }
                        for (int i = resizeQueue.size() - 1; i >= 0; i--) {
                            // The size check keeps the loop in bounds if the queue shrinks while
                            // it runs.
                            if (i < resizeQueue.size() && resizeQueue.get(i).status != 1)
                                resizeQueue.remove(i);
                        }
                        if (productGroup.equals("GROUP_BOOK")) {
                            int imageSize = imageList.filterNumber(new ImageModels.modelCallback() {
                                @Override
                                public boolean callback(ImageModels.ImageModel m) {
                                    return m.chosen;
                                }
                            });
                            if (imageSize == 0) {
                                new Alert("confirm")
                                        .setMsgId(R.string.choose_photo_clearFrameList)
                                        .setLeftButton(R.string.choose_photo_clearFrameListNo)
                                        .setRightButton(R.string.choose_photo_clearFrameListOk, new Alert.AlertJListener() {
                                            public void onClick() {
                                                // Resets frames and the page count to pageNumMin and
                                                // clears the spine-edited flag. The frame list is
                                                // stored as its JSON followed directly by lastId. In
                                                // no-album mode the page is then left.
                                                frameList = FrameModels.resetInstance();
                                                total = pageNumMin;
                                                if (Main.localStorage.contains(productName + "SpineEdited"))
                                                    Main.localStorageW.remove(productName + "SpineEdited").apply();
                                                Main.localStorageW.putString(productName + "FrameList", gson.toJson(frameList) + frameList.lastId).apply();
                                                if (albumIndex == -1) prevPressed();
                                            }
                                        })
                                        .show();
                            }
                        }
                        chosen = imageList.filterNumber(new ImageModels.modelCallback() {
                            @Override
                            public boolean callback(ImageModels.ImageModel m) {
                                return m.chosen;
                            }
                        });
                        updateTitle();
                        if (mAdapter != null) mAdapter.updateAllCheck();
                    }
                })
                .show();
    }

    /**
     * Only reachable for "Selected" and "Camera" albums (see renderFooter). No-album mode sets
     * every flag at once. Album mode adds unchosen photos on a worker thread up to total, then
     * stops the spinner, starts resizing, and redraws the checks on the UI thread.
     */
    void selectAll() {
        new Alert("confirm")
                .setMsgId(R.string.choose_photo_selectAllMsg)
                .setLeftButton(R.string.alert_cancel)
                .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                    public void onClick() {
                        if (albumIndex == -1) {
                            for (int i = 0; i < imageList.size(); i++) {
                                if (!imageList.get(i).chosen) imageList.get(i).chosen = true;
                            }
                            chosen = imageList.size();
                            updateTitle();
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                        } else {
                            Main.mSpinner.start();
                            // Plans the smaller of the free slots and the album's unpicked photos.
                            // Example: total 30 with 10 entries gives 20 free slots; an album of
                            // 50 with 5 already picked has 45 left, so 20 are planned.
                            int chosenMax = total - imageList.size();
                            int notChosenSize = AlbumModel.curAlbum.albumSize - imageList.filterNumber(new ImageModels.modelCallback() {
                                @Override
                                public boolean callback(ImageModels.ImageModel m) {
                                    return m.albumName.equals(AlbumModel.curAlbum.albumNameUnique);
                                }
                            });
                            getNonChosenImageTotal = (chosenMax >= notChosenSize) ? notChosenSize : chosenMax;
                            getNonChosenImageCurr = 0;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getNonChosenImage();
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Main.mSpinner.stop();
                                        }
                                    });
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int index = findResizeQueueIndex(1);
                                            if (index == -1) doResize();
                                            chosen = imageList.size();
                                            updateTitle();
                                            if (mAdapter != null) mAdapter.updateAllCheck();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                })
                .show();
        return;
    }

    /**
     * Walks the album in order until imageList reaches total. Placeholders are fetched
     * synchronously through Util.getImageSync, so this must run off the UI thread. Each photo
     * passes the same image and canvas format tests as sizeCheck but no resolution test, and is
     * skipped if already in the list.
     */
    void getNonChosenImage() {
        for (int i = 0; i < AlbumModel.curAlbum.albumSize && imageList.size() < total; i++) {
            AlbumModel.Photo photo = mGalleryList.get(i);
            if (photo.fullPath.length() == 0) {
                photo = Util.getImageSync(albumID, uriIndex, i);
                boolean isImage = true;
                if (photo.fullPath.contains("http://") || photo.fullPath.contains("https://")) {
                    String mimeType;
                    if (photo.fullPath.contains(AppInfo.GooglePhotoTagS) && photo.fullPath.contains(AppInfo.GooglePhotoTagE)) {
                        int endIndex, startIndex;
                        startIndex = photo.fullPath.lastIndexOf("|");
                        endIndex = photo.fullPath.lastIndexOf(AppInfo.GooglePhotoTagE);
                        mimeType = photo.fullPath.substring(startIndex + 1, endIndex);
                    } else {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(photo.fullPath).toLowerCase();
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    if ((mimeType != null) && mimeType.startsWith("image")) isImage = true;
                    else isImage = false;
                }
                if (productGroup.equals("GROUP_CANVAS") && !photo.fullPath.toLowerCase().contains(".jpg") && !photo.fullPath.toLowerCase().contains(".jpeg") && !photo.fullPath.toLowerCase().contains(".png"))
                    isImage = false;

                if ((findImageIndex(photo.fullPath) == -1) && isImage) {
                    // Blocks until the UI thread has added the entry, so the loop condition sees
                    // the new size.
                    refreshImageListOnUiThread(photo);
                    getNonChosenImageCurr++;
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Guards against dividing by zero when nothing was planned. Example: 5
                            // of 20 gives 25%.
                            if (getNonChosenImageTotal == 0) Main.mSpinner.update(100, R.string.choose_photo_getImage);
                            else Main.mSpinner.update(Math.round((getNonChosenImageCurr * 100) / getNonChosenImageTotal), R.string.choose_photo_getImage);
                        }
                    });
                }
            } else {
                boolean isImage = true;
                if (photo.fullPath.contains("http://") || photo.fullPath.contains("https://")) {
                    String mimeType;
                    if (photo.fullPath.contains(AppInfo.GooglePhotoTagS) && photo.fullPath.contains(AppInfo.GooglePhotoTagE)) {
                        int endIndex, startIndex;
                        startIndex = photo.fullPath.lastIndexOf("|");
                        endIndex = photo.fullPath.lastIndexOf(AppInfo.GooglePhotoTagE);
                        mimeType = photo.fullPath.substring(startIndex + 1, endIndex);
                    } else {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(photo.fullPath).toLowerCase();
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    if ((mimeType != null) && mimeType.startsWith("image")) isImage = true;
                    else isImage = false;
                }
                if (productGroup.equals("GROUP_CANVAS") && !photo.fullPath.toLowerCase().contains(".jpg") && !photo.fullPath.toLowerCase().contains(".jpeg") && !photo.fullPath.toLowerCase().contains(".png"))
                    isImage = false;

                if ((findImageIndex(photo.fullPath) == -1) && isImage) {
                    refreshImageListOnUiThread(photo);
                    getNonChosenImageCurr++;
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getNonChosenImageTotal == 0) Main.mSpinner.update(100, R.string.choose_photo_getImage);
                            else Main.mSpinner.update(Math.round((getNonChosenImageCurr * 100) / getNonChosenImageTotal), R.string.choose_photo_getImage);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs refreshImageList on the UI thread and blocks the caller until it finishes. The
     * countdown sits in finally, so the waiting thread is released even if the add throws. An
     * interrupt restores the thread's flag and returns without waiting further.
     */
    private void refreshImageListOnUiThread(final AlbumModel.Photo photo) {
        final CountDownLatch latch = new CountDownLatch(1);
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshImageList(photo, 0);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds an ImageModel from a gallery photo. With replace 0 the id is the last id + 1 but
     * never below initId: with initId 12, last id 5 gives 12 and last id 14 gives 15. The entry is
     * appended and a resize job queued. Otherwise it takes replaceIdSet[0], or the last id + 1 for
     * -999, and goes to imageList.replace.
     */
    void refreshImageList(AlbumModel.Photo photo, int replace) {
        ImageModels.ImageModel newImage = new ImageModels.ImageModel();
        if (replace == 0) {
            int tempId = imageList.size() > 0 ? imageList.last().id + 1 : 0;
            if (imageList.size() == 0 || tempId < initId) newImage.id = initId;
            else newImage.id = tempId;
        } else {
            int tempId = replaceIdSet[0];
            if (tempId == -999) tempId = imageList.last().id + 1;
            newImage.id = tempId;
        }
        newImage.fullPath = photo.fullPath;
        newImage.thumbPath = photo.thumbPath;
        newImage.original_width = photo.width;
        newImage.original_height = photo.height;
        newImage.exifOrientation = photo.orientation;
        newImage.thumbOrientation = photo.thumbOrientation;
        newImage.albumName = AlbumModel.curAlbum.albumNameUnique;
        newImage.isPublic = photo.isPublic;
        if (replace == 0) {
            imageList.add(newImage);
            resizeQueue.add(new ResizeItem(photo.fullPath, photo.orientation, 0));
        } else imageList.replace(newImage);
    }

    /**
     * Linear search returning the first entry with the same fullPath, or -1 when none matches.
     */
    int findImageIndex(String fullPath) {
        for (int i = 0; i < imageList.size(); i++) {
            if (imageList.get(i).fullPath.equals(fullPath))
                return i;
        }
        return -1;
    }

    /**
     * Adds a fetch for a row start unless that index is already queued. Adding removes every other
     * waiting fetch, including the new one, and then appends the new one again, so only running
     * fetches and the newest request remain. Fetching starts when none is running.
     */
    void updateGetImagesQueue(int index, int num) {
        boolean found = false;
        for (int i = 0; i < getImagesQueue.size(); i++) {
            if (getImagesQueue.get(i).index == index) {
                found = true;
                break;
            }
        }
        if (!found) {
            getImagesQueue.add(new GetImageItem(index, num, 0));
            int tempIndex = getImagesQueue.size() - 1;
            GetImageItem tempItem = getImagesQueue.get(tempIndex);
            for (int i = tempIndex; i >= 0; i--) {
                if (getImagesQueue.get(i).status == 0) getImagesQueue.remove(i);
            }
            getImagesQueue.add(tempItem);
        }
        int queueIndex = findGetImagesQueueIndex(1);
        if (queueIndex == -1) getImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // renderAlbum fills mGalleryList before renderGallery attaches the pager adapter, whose
        // getCount reads it. Any failure restarts the app.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            renderHeader();
            renderAlbum();
            if (replaceIdSet == null) renderFooter();
            renderGallery();
        }
        catch (Exception e) {
            FragmentActivity a = getActivity();
            if (a != null) Util.restartApp(a);
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Detaching adapters releases the views they hold. Nulled adapters also stop loaders from
        // notifying a destroyed grid, since they check for null.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mAdapter = null;
        }
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            vAdapter = null;
        }
        super.onDestroyView();
    }

    void renderHeader() {
        Header header = (Header)mView.findViewById(R.id.choose_photo_header);
        header.setPrevButton(R.string.choose_photo_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                prevPressed();
            }
        });
        // Replace mode has no Next button; finishing a pick moves on by itself.
        if (replaceIdSet == null) header.setNextButton(R.string.choose_photo_headerNext, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goNext();
            }
        });
        updateTitle();
    }

    /**
     * getString needs an attached fragment, and this is also called from posted callbacks, so it
     * returns when the fragment is not added. The title depends on the product group: books and
     * calendars name the next page plus a "chosen of total" line, keychains name the pair and
     * side, and replace mode shows insert or replace.
     */
    void updateTitle() {
        if (!isAdded()) return;
        Header header = (Header)mView.findViewById(R.id.choose_photo_header);
        String titleString;
        if (replaceIdSet == null) {
            String tipString;
            if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
                titleString = "";
                if (chosen == 0) titleString = getString(R.string.choose_photo_headerTitleOtherCover);
                else if (chosen == pageNumMax) titleString = getString(R.string.choose_photo_headerTitleComplete);
                else if (productGroup.equals("GROUP_CALENDAR")) {
                    if (productName.equals("calendar3") || productName.equals("calendar4")) {
                        titleString = String.format(getString(R.string.choose_photo_hearderTitleCalendar3), chosen);
                    } else {
                        // Calendars take two photos per month, front when chosen is even. Example:
                        // chosen 3 gives month ceil(1.5) = 2, back side.
                        int tempNum = (int) Math.ceil(chosen / 2f);
                        tipString = (chosen % 2 == 0) ? getString(R.string.choose_photo_hearderTitleFront) : getString(R.string.choose_photo_hearderTitleBack);
                        titleString = String.format(getString(R.string.choose_photo_hearderTitleCalendar), tempNum, tipString);
                    }
                } else if ((chosen != (total - 1)) || productName.equals("book6")) {
                    if (productName.equals("note1")) {
                        titleString = (chosen % 2 == 1) ? getString(R.string.choose_photo_hearderTitleNoteLeft) : getString(R.string.choose_photo_hearderTitleNoteRight);
                    } else if (productName.equals("book6")) {
                        titleString = String.format(getString(R.string.choose_photo_hearderTitleBook6), chosen);
                    } else {
                        // book3 and book8 assign right and left pages with the opposite parity to
                        // other books.
                        if ((productName.equals("book3")) || (productName.equals("book8")))
                            tipString = (chosen % 2 == 1) ? getString(R.string.choose_photo_hearderTitleBookRight) : getString(R.string.choose_photo_hearderTitleBookLeft);
                        else
                            tipString = chosen % 2 == 0 ? getString(R.string.choose_photo_hearderTitleBookRight) : getString(R.string.choose_photo_hearderTitleBookLeft);
                        titleString = String.format(getString(R.string.choose_photo_hearderTitleBook), chosen, tipString);
                    }
                } else titleString = getString(R.string.choose_photo_headerTitleOtherBackCover);
                titleString += ("\n"); // for adding hint in the next line
                titleString += String.format(getString(R.string.choose_photo_headerTitleAdd), chosen, total);
            } else if (productGroup.equals("GROUP_PHOTOSTICKER")) {
                titleString = String.format(getString(R.string.choose_photo_headerTitlePhotosticker), chosen);
            } else if (productGroup.equals("GROUP_KEYCHAIN")) {
                // Keychain number and side: chosen 3 gives floor(1.5) + 1 = 2, back side.
                int keychainSequence = (int) Math.floor(chosen / 2f) + 1;
                tipString = (chosen % 2 == 0) ? getString(R.string.choose_photo_hearderTitleFront) : getString(R.string.choose_photo_hearderTitleBack);
                titleString = String.format(getString(R.string.choose_photo_headerTitleKeychain), keychainSequence, tipString);
            } else
                titleString = String.format(getString(R.string.choose_photo_headerTitlePhoto), chosen);
        } else titleString = (replaceIdSet[0] == -999) ? getString(R.string.choose_photo_insertImage) : getString(R.string.choose_photo_replaceImage);
        header.setTitle(titleString);
    }

    /**
     * The left button deselects all. The right button gets an empty label, and does nothing when
     * clicked, unless the album is "Selected" or "Camera".
     */
    void renderFooter() {
        Footer footer = (Footer)mView.findViewById(R.id.choose_photo_footer);
        final boolean showSelectAll = (AlbumModel.curAlbumType.equals("Selected") || AlbumModel.curAlbumType.equals("Camera"));
        footer.setPrevButton(R.string.choose_photo_footerLeft, new Footer.FooterListener() {
            @Override
            public void onClick() {
                deselectAll();
            }
        }).setNextButton((showSelectAll) ? getString(R.string.choose_photo_footerRight) : "", new Footer.FooterListener() {
            @Override
            public void onClick() {
                if (showSelectAll) selectAll();
            }
        });
    }

    void renderGallery() {
        // The panel is as tall as the page minus the header, and starts with a top margin of
        // pageHeight, which puts it below the visible page.
        int gallery_height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight;
        mGallery = (FrameLayout)mView.findViewById(R.id.choose_photo_gallery);
        mViewPager = (ViewPager)mView.findViewById(R.id.choose_photo_viewpager);
        vAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(vAdapter);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mGallery.getLayoutParams();
        params.height = gallery_height;
        params.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mGallery.setLayoutParams(params);

        // Slides up by the panel height. When it ends, the top margin is moved to headerHeight so
        // the layout matches where the animation stopped.
        showGallery = new TranslateAnimation(0, 0, 0, -gallery_height);
        showGallery.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showGallery.setInterpolator(new AccelerateInterpolator(1));
        showGallery.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }
            @Override
            public void onAnimationEnd(Animation anim) {
                mGallery.startAnimation(fixFlicker);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mGallery.getLayoutParams();
                params.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
                mGallery.setLayoutParams(params);
            }
            @Override
            public void onAnimationRepeat(Animation anim) {
            }
        });

        // The reverse slide. When it ends the margin goes back to pageHeight, which hides the
        // panel again.
        hideGallery = new TranslateAnimation(0, 0, 0, gallery_height);
        hideGallery.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideGallery.setInterpolator(new AccelerateInterpolator(1));
        hideGallery.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }
            @Override
            public void onAnimationEnd(Animation anim) {
                mGallery.startAnimation(fixFlicker);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mGallery.getLayoutParams();
                params.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mGallery.setLayoutParams(params);
            }
            @Override
            public void onAnimationRepeat(Animation anim) {
            }
        });

        fixFlicker = new TranslateAnimation(0, 0, 0, 0);
        fixFlicker.setDuration(0);
    }

    void renderAlbum() {
        // Grid with imagePerRow columns. The item animator is removed so the many
        // notifyItemChanged calls from loaders redraw cells without animation.
        mRecyclerView = (RecyclerView)mView.findViewById(R.id.choose_photo_content);
        mRecyclerView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(getContext(), imagePerRow);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GalleryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(null);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mScrollState = newState;
                // When scrolling stops, rows bound without a fetch get one now. If the last row is
                // not below the row before it (scrolling up) the walk goes backwards from the last
                // entry; otherwise it covers the last rowPerPage entries. Example: 10 queued rows
                // with rowPerPage 7 visit entries 3 to 9. Negative indices are skipped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int si = mQueueList.size() - 1;
                    int s = si - rowPerPage + 1, d;
                    if (si > 0) {
                        if (mQueueList.get(si).rowIndex <= mQueueList.get(si - 1).rowIndex) {
                            s = si;
                            d = -1;
                        } else {
                            s = si - rowPerPage + 1;
                            d = 1;
                        }
                    } else {
                        d = 1;
                    }
                    for (int i = 0; i < rowPerPage; i++) {
                        int temp = s + i * d;
                        if (temp >= 0) {
                            final int finalI = mQueueList.get(temp).rowIndex;
                            if (!mQueueList.get(temp).checked) {
                                // On API 11 and up, executeOnExecutor with the thread pool lets
                                // row fetches run in parallel; older versions use plain execute.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new Util.getImage(new Util.getImage.AsyncResponse() {
                                        @Override
                                        public void processFinish(AlbumModel.Photo[] output) {
                                            if (output != null) {
                                                for (int i = 0; i < output.length; i++) {
                                                    // Each result fills up to imagePerRow cells from the
                                                    // row start. Results past the list end, or arriving
                                                    // after the adapter is gone, are dropped.
                                                    if ((finalI + i) < mGalleryList.size() && output[i] != null && mAdapter != null) {
                                                        mGalleryList.set(finalI + i, output[i]);
                                                        mAdapter.notifyItemChanged(finalI + i);
                                                    }
                                                }
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, finalI, imagePerRow));
                                } else {
                                    new Util.getImage(new Util.getImage.AsyncResponse() {
                                        @Override
                                        public void processFinish(AlbumModel.Photo[] output) {
                                            if (output != null) {
                                                for (int i = 0; i < output.length; i++) {
                                                    if ((finalI + i) < mGalleryList.size() && output[i] != null && mAdapter != null) {
                                                        mGalleryList.set(finalI + i, output[i]);
                                                        mAdapter.notifyItemChanged(finalI + i);
                                                    }
                                                }
                                            }
                                        }
                                    }).execute(new Util.customArgs(uriIndex, albumID, finalI, imagePerRow));
                                }
                            }
                        }
                    }
                    mQueueList.clear();
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mLayoutManager != null) {
                    // Stores a restore point: the middle of the visible range minus half of
                    // (rowPerPage - 2) rows. Example: visible 30 to 44 with 7 rows of 3 gives 37 -
                    // 7 = 30. Negative values are stored as 0.
                    int temp = (mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.findLastVisibleItemPosition()) / 2 - (rowPerPage - 2) * imagePerRow / 2;
                    if (AlbumModel.curAlbum != null)
                        AlbumModel.curAlbum.position = temp < 0 ? 0 : temp;
                }
            }
        });

        // No-album mode lists imageList directly. An album first gets one placeholder per photo,
        // then is replaced by its preload list when there is one, and scrolls back to the stored
        // position when it is in range.
        if (albumIndex == -1) prepareData(imageList.size());
        else {
            prepareData(AlbumModel.curAlbum.albumSize);
            if (AlbumModel.curAlbum.preLoadList.size() > 0) {
                mGalleryList = new ArrayList<>(AlbumModel.curAlbum.preLoadList);
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                if (vAdapter != null) vAdapter.notifyDataSetChanged();
            }
            if (mGalleryList.size() > 0) {
                if (AlbumModel.curAlbum.position >= 0 && AlbumModel.curAlbum.position < mGalleryList.size()) {
                    albumInitPosition = AlbumModel.curAlbum.position;
                    mRecyclerView.scrollToPosition(albumInitPosition);
                } else albumInitPosition = 0;
            }
        }
        mQueueList = new ArrayList<>();

        // Facebook albums not fully preloaded start paging at the first page, filling placeholders
        // from offset 0.
        if (AlbumModel.curAlbumType.equals("Facebook") && !AlbumModel.curAlbum.preLoadListDone)
            getFBPhotos("", 0);
    }

    /**
     * No-album mode copies each entry's paths, size and orientations. An album gets placeholders
     * with empty paths, size 0 and orientation 1, which loaders overwrite later.
     */
    void prepareData(int size) {
        if (mGalleryList != null) mGalleryList.clear();
        mGalleryList = new ArrayList<>();
        AlbumModel.Photo tempPhoto;
        if (albumIndex == -1) {
            for (int i = 0; i < size; i++) {
                ImageModels.ImageModel tempImg = imageList.get(i);
                tempPhoto = new AlbumModel.Photo(tempImg.fullPath, tempImg.thumbPath, tempImg.original_width, tempImg.original_height, tempImg.exifOrientation, tempImg.thumbOrientation, true);
                mGalleryList.add(tempPhoto);
            }
        } else if (size > 0) {
            for (int i = 0; i < size; i++) {
                tempPhoto = new AlbumModel.Photo("", "", 0, 0, 1, 1, false);
                mGalleryList.add(tempPhoto);
            }
        }
        Util.updateLog("Render gallery with size " + size + " from album" + albumIndex);
    }

    /**
     * A missing or expired token shows an alert and returns to ChooseAlbum, asking for a token
     * refresh. Otherwise it requests 100 photos per page, with after(cursor) for later pages, and
     * fills placeholders from offset. It chains the next page unless stopped, and marks the album
     * done after the last page.
     */
    void getFBPhotos(final String cursor, final int offset) {

        if (AccessToken.getCurrentAccessToken() == null || (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().isExpired())) {
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, Main.mContext.getString(R.string.alert_token_expired), AlbumModel.curAlbumType))
                            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                public void onClick() {
                                    AppInfo.refreshAuthToken = true;
                                    Util.uploadCorruptJPG();
                                    Main.navigate("ChooseAlbum", -1);
                                }
                            })
                            .show();
                }
            });
            return;
        }
        if (forceStopGetPhotoApi == true) return;

        String pathStr = "/" + albumID + "?fields=photos.";
        String path;
        if (cursor.length() == 0) path = pathStr + "limit(100){id,width,height,images,picture}";
        else path = pathStr + "after(" + cursor + ").limit(100){id,width,height,images,picture}";
        getPhotosInProgress = true;
        new GraphRequest(AccessToken.getCurrentAccessToken(), path, null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    JSONObject data = response.getJSONObject().getJSONObject("photos");
                    JSONArray imageArray = data.getJSONArray("data");
                    String imageUrl;
                    int width, height;
                    for (int i = 0; i < imageArray.length(); i++) {
                        JSONArray imageDetail = imageArray.getJSONObject(i).getJSONArray("images");
                        // The first "images" entry gives the full URL and size, and the last entry
                        // is used as the thumbnail.
                        imageUrl = imageDetail.getJSONObject(0).getString("source");
                        width = imageDetail.getJSONObject(0).getInt("width");
                        height = imageDetail.getJSONObject(0).getInt("height");
                        String thumbUrl = imageDetail.getJSONObject(imageDetail.length() - 1).getString("source");

                        if (offset + i < mGalleryList.size()) {
                            mGalleryList.set(offset + i, new AlbumModel.Photo(imageUrl, thumbUrl, width, height, 1, 1, width > 0));
                            if (mAdapter != null) mAdapter.notifyItemChanged(offset + i);
                        }
                    }
                    JSONObject paging = data.getJSONObject("paging");
                    // The flag is cleared before chaining; the next call sets it again. Any parse
                    // failure also clears it, which ends the paging.
                    getPhotosInProgress = false;
                    if (paging.has("next")) {
                        if (forceStopGetPhotoApi == false) getFBPhotos(paging.getJSONObject("cursors").getString("after"), offset + imageArray.length());
                    } else if (AlbumModel.curAlbumIndex < AlbumModel.fbArray.size())
                        AlbumModel.fbArray.get(AlbumModel.curAlbumIndex).preLoadListDone = true;
                } catch (Exception e) {
                    getPhotosInProgress = false;
                }
            }
        }).executeAsync();
    }

    /**
     * Pages a Google (type 0) or Public (type 1) album by appending results. It does nothing
     * without a pagination token, while a request runs, or after a force stop. preLoadNum counts
     * the pages still to fetch: it starts at googlePhotoPreLoadStep, drops by one per response,
     * and becomes 0 when pagination ends.
     */
    void getPhotosRecursive(int type) {
        // type: 0->picasa 1->public
        if (!(AlbumModel.curAlbum.googlePagination.length() > 0) || getPhotosInProgress || forceStopGetPhotoApi == true) return;
        if (AlbumModel.curAlbum.preLoadNum == 0) AlbumModel.curAlbum.preLoadNum = AppInfo.googlePhotoPreLoadStep;
        getPhotosInProgress = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final int finalType = type;
            new Util.getImage(new Util.getImage.AsyncResponse() {
                @Override
                public void processFinish(AlbumModel.Photo[] output) {
                    if (output != null) {
                        for (int i = 0; i < output.length; i++) {
                            boolean appendTag = true;
                            if (output[i] != null) {
                                // For type 0, a first result whose text from the last
                                // GooglePhotoTagS on matches the current last item's is skipped,
                                // so a photo repeated across a page boundary is not added twice.
                                if (i == 0 && (mGalleryList.size() > 0) && ((finalType == 0))) {
                                    String pushPath = output[i].fullPath;
                                    String tailPath = mGalleryList.get(mGalleryList.size() - 1).fullPath;
                                    int index1 = pushPath.lastIndexOf(AppInfo.GooglePhotoTagS);
                                    int index2 = tailPath.lastIndexOf(AppInfo.GooglePhotoTagS);
                                    if (index1 > 0 && index2 > 0) {
                                        appendTag = !pushPath.substring(index1).equals(tailPath.substring(index2));
                                    }
                                }
                                if (appendTag) mGalleryList.add(output[i]);
                            }
                        }
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                        if (vAdapter != null) vAdapter.notifyDataSetChanged();
                    }
                    getPhotosInProgress = false;
                    AlbumModel.curAlbum.preLoadNum -= 1;
                    if (AlbumModel.curAlbum.googlePagination.length() == 0) AlbumModel.curAlbum.preLoadNum = 0;
                    if (forceStopGetPhotoApi == false) {
                        if (AlbumModel.curAlbum.preLoadNum > 0) getPhotosRecursive(finalType);
                    } else AlbumModel.curAlbum.preLoadNum = 0;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, 0, 0, true));
        } else {
            final int finalType = type;
            new Util.getImage(new Util.getImage.AsyncResponse() {
                @Override
                public void processFinish(AlbumModel.Photo[] output) {
                    if (output != null) {
                        for (int i = 0; i < output.length; i++) {
                            boolean appendTag = true;
                            if (i == 0 && (mGalleryList.size() > 0) && ((finalType == 0))) {
                                String pushPath = output[i].fullPath;
                                String tailPath = mGalleryList.get(mGalleryList.size() - 1).fullPath;
                                int index1 = pushPath.lastIndexOf(AppInfo.GooglePhotoTagS);
                                int index2 = tailPath.lastIndexOf(AppInfo.GooglePhotoTagS);
                                if (index1 > 0 && index2 > 0) {
                                    appendTag = !pushPath.substring(index1).equals(tailPath.substring(index2));
                                }
                            }
                            if (appendTag) mGalleryList.add(output[i]);
                        }
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                        if (vAdapter != null) vAdapter.notifyDataSetChanged();
                    }
                    getPhotosInProgress = false;
                    AlbumModel.curAlbum.preLoadNum -= 1;
                    if (AlbumModel.curAlbum.googlePagination.length() == 0) AlbumModel.curAlbum.preLoadNum = 0;
                    if (forceStopGetPhotoApi == false) {
                        if (AlbumModel.curAlbum.preLoadNum > 0) getPhotosRecursive(finalType);
                    } else AlbumModel.curAlbum.preLoadNum = 0;
                }
            }).execute(new Util.customArgs(uriIndex, albumID, 0, 0, true));
        }
    }

    /**
     * Returns the first job with the given status, or -1. Called with 1 it answers whether a
     * resize is running.
     */
    int findResizeQueueIndex(int status) {
        for (int i = 0; i < resizeQueue.size(); i++) {
            if (resizeQueue.get(i).status == status)
                return i;
        }
        return -1;
    }

    int findGetImagesQueueIndex(int status) {
        for (int i = 0; i < getImagesQueue.size(); i++) {
            if (getImagesQueue.get(i).status == status)
                return i;
        }
        return -1;
    }

    /**
     * Starts the first waiting fetch. A start index past the album size is dropped at once.
     * Otherwise the results fill gallery cells, the pager page is refreshed, and removeImageQueue
     * starts the next fetch, so fetches run one after another.
     */
    void getImages() {
        final int index = findGetImagesQueueIndex(0);
        if (index == -1) return;
        getImagesQueue.get(index).status = 1;
        final int index_temp = getImagesQueue.get(index).index;
        final int num = getImagesQueue.get(index).num;

        if (index_temp >= AlbumModel.curAlbum.albumSize) {
            removeImageQueue();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Util.getImage(new Util.getImage.AsyncResponse() {
                @Override
                public void processFinish(AlbumModel.Photo[] output) {
                    if (output != null) {
                        for (int j = 0; j < output.length; j++) {
                            if ((index_temp + j) < mGalleryList.size() && output[j] != null)
                                mGalleryList.set(index_temp + j, output[j]);
                        }
                    }
                    PageFragment.updateCurrentView(false);
                    removeImageQueue();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, index_temp, num));
        }

        else {
            new Util.getImage(new Util.getImage.AsyncResponse() {
                @Override
                public void processFinish(AlbumModel.Photo[] output) {
                    if (output != null) {
                        for (int j = 0; j < output.length; j++) {
                            if ((index_temp + j) < mGalleryList.size() && output[j] != null)
                                mGalleryList.set(index_temp + j, output[j]);
                        }
                    }
                    PageFragment.updateCurrentView(false);
                    removeImageQueue();
                }
            }).execute(new Util.customArgs(uriIndex, albumID, index_temp, num));
        }
    }

    /**
     * Drops the running fetch and starts the next waiting one, if any.
     */
    void removeImageQueue() {
        int index = findGetImagesQueueIndex(1);
        if (index != -1) getImagesQueue.remove(index);
        getImages();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Worker threads such as doResize's can change imageList while Gson walks it. That
            // save is then skipped.
            Main.localStorageW.putString(productName + "ImageList", gson.toJson(imageList)).apply();
        } catch (ConcurrentModificationException ignored) {}
    }

    /**
     * Holds one grid cell's thumbnail, magnifier icon, check icon and size-warning icon.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private PicassoView img, mag;
        private String imagePath;
        private TextView check, warn;

        private ViewHolder(View id) {
            super(id);
            root = id;
            img = (PicassoView)id.findViewById(R.id.choose_photo_img);
            mag = (PicassoView)id.findViewById(R.id.choose_photo_mag);
            check = (TextView)id.findViewById(R.id.choose_photo_check);
            warn = (TextView)id.findViewById(R.id.choose_photo_warn);
            imagePath = "";
        }
    }

    /**
     * Values gathered per image by getImageDetail: the decoded size, the EXIF date text, ISO and
     * camera model.
     */
    class ImageDetail {
        String text, model_name;
        int width, height, image_ISO;
        public ImageDetail(int width, int height, String text, int image_ISO, String model_name) {
            this.width = width;
            this.height = height;
            this.text = text;
            this.image_ISO = image_ISO;
            this.model_name = model_name;
        }
    }

    /**
     * One resize job, keyed by fullPath, with status 0 (waiting) or 1 (running). It is removed
     * from resizeQueue when done.
     */
    public class ResizeItem {
        String fullPath;
        int orientation, status;
        public ResizeItem(String fullPath, int orientation, int status) {
            this.fullPath = fullPath;
            this.orientation = orientation;
            this.status = status;
        }
    }

    /**
     * A bound row start position, and whether its fetch was already started.
     */
    public class QueueItem {
        int rowIndex;
        boolean checked;
        public QueueItem(int rowIndex, boolean checked) {
            this.rowIndex = rowIndex;
            this.checked = checked;
        }
    }

    /**
     * A pager fetch request: the start position, how many photos, and status 0 (waiting) or 1
     * (running).
     */
    public class GetImageItem {
        int index, num, status;
        public GetImageItem(int index, int num, int status) {
            this.index = index;
            this.num = num;
            this.status = status;
        }
    }

    public class GalleryAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Sizes the cell to a gridSize square, centres the thumbnail at thumbSize, and places the
         * magnifier top left inside the margin. Check and warning glyphs are drawn at 90% of
         * iconSize and stay hidden until updateCheck decides.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View id = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_photo_item, parent, false);
            ViewGroup.LayoutParams params = id.getLayoutParams();
            params.width = gridSize;
            params.height = gridSize;
            id.setLayoutParams(params);

            FrameLayout.LayoutParams sizeParams = new FrameLayout.LayoutParams(thumbSize, thumbSize, Gravity.CENTER);
            id.findViewById(R.id.choose_photo_img).setLayoutParams(sizeParams);
            ((PicassoView)id.findViewById(R.id.choose_photo_img)).setSize(thumbSize, thumbSize);

            sizeParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.LEFT);
            sizeParams.setMargins(marginSize, marginSize, 0, 0);
            id.findViewById(R.id.choose_photo_mag).setLayoutParams(sizeParams);
            ((PicassoView)id.findViewById(R.id.choose_photo_mag)).setSize(iconSize, iconSize);
            ((PicassoView)id.findViewById(R.id.choose_photo_mag)).setSource("/android_asset/misc/magIcon.png");

            TextView checkView = (TextView)id.findViewById(R.id.choose_photo_check);
            FontManager.markAsIconContainer(checkView);
            checkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(iconSize * 0.9f));
            checkView.setPadding(marginSize, marginSize, marginSize, marginSize);
            checkView.setVisibility(View.INVISIBLE);

            TextView warnView = (TextView)id.findViewById(R.id.choose_photo_warn);
            FontManager.markAsIconContainer(warnView);
            warnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(iconSize * 0.9f));
            warnView.setPadding(marginSize, marginSize, marginSize, marginSize);
            warnView.setVisibility(View.INVISIBLE);

            viewHolder = new ViewHolder(id);
            return (ViewHolder)viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Only a row's first cell decides fetching, and the fetch covers the whole row.
            currIndex = position;
            updateCheck(holder, position);
            if (position % imagePerRow == 0) {
                long time_d = 0;
                boolean displayImage = true;
                // For an unloaded row, measures the time since the previous unloaded-row bind.
                // Binds more than thresholdT ms apart fetch now, while faster binds wait for the
                // scroll-stop handler. Example with 60 ms: binds 40 ms apart wait, 100 ms apart
                // fetch. Rows near albumInitPosition always fetch.
                if (mGalleryList.get(position).thumbPath.length() == 0) {
                    time_d = System.currentTimeMillis() - time;
                    time = System.currentTimeMillis();
                    displayImage = false;
                }
                boolean isNearInitPosition = !displayImage && Math.abs(albumInitPosition - position) <= imagePerPage;
                if ((time_d > thresholdT && !displayImage) || isNearInitPosition) {
                    displayImage = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new Util.getImage(new Util.getImage.AsyncResponse() {
                            @Override
                            public void processFinish(AlbumModel.Photo[] output) {
                                if (output != null) {
                                    for (int i = 0; i < output.length; i++) {
                                        if ((position + i) < mGalleryList.size() && output[i] != null) {
                                            mGalleryList.set(position + i, output[i]);
                                            notifyItemChanged(position + i);
                                        }
                                    }
                                }
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(uriIndex, albumID, position, imagePerRow));
                    } else {
                        new Util.getImage(new Util.getImage.AsyncResponse() {
                            @Override
                            public void processFinish(AlbumModel.Photo[] output) {
                                if (output != null) {
                                    for (int i = 0; i < output.length; i++) {
                                        if ((position + i) < mGalleryList.size() && output[i] != null) {
                                            mGalleryList.set(position + i, output[i]);
                                            notifyItemChanged(position + i);
                                        }
                                    }
                                }
                            }
                        }).execute(new Util.customArgs(uriIndex, albumID, position, imagePerRow));
                    }
                }
                boolean dupPosition = false;
                for (int i = 0; i < mQueueList.size(); i++) {
                    if (mQueueList.get(i).rowIndex == position) {
                        dupPosition = true;
                        break;
                    }
                }
                // Each row start is queued once between scroll stops, marked with whether its
                // fetch already started.
                if (!dupPosition) mQueueList.add(new QueueItem(position, displayImage));
            }

            if (mGalleryList.get(position).thumbPath.length() == 0) {
                holder.img.updatePicassoParam("/android_asset/misc/emptyphoto.png", 1, "/android_asset/misc/emptyphoto.png", 1, "+static");
            } else {
                AlbumModel.Photo photo = mGalleryList.get(position);
                boolean isCloudImage = false;
                // In no-album mode, cloud photos are shown from their stored resize output: URL +
                // "-" + the first filter type as the thumbnail, and URL as the full image.
                if (albumIndex == -1 && (photo.thumbPath.contains("http://") || photo.thumbPath.contains("https://")))
                    isCloudImage = true;
                if (!isCloudImage) {
                    holder.img.updatePicassoParam(photo.thumbPath, photo.thumbOrientation, photo.fullPath, photo.orientation, "+static");
                } else {
                    String thumbPath = imageList.get(position).URL;
                    holder.img.updatePicassoParam(thumbPath + "-" + AppInfo.filterType[0], photo.orientation, thumbPath, photo.orientation, "+static");
                }
            }

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps count only when scrolling is idle, the cell is loaded and the position
                    // is inside the backing list.
                    if (mScrollState == RecyclerView.SCROLL_STATE_IDLE && mGalleryList.get(position).fullPath.length() > 0 && (albumIndex == -1 && position < imageList.size() || albumIndex >= 0 && position < mGalleryList.size())) {
                        v.startAnimation(AnimationModel.ButtonClick());
                        sizeCheck(position);
                    }
                }
            });

            holder.mag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mScrollState == RecyclerView.SCROLL_STATE_IDLE && mGalleryList.get(position).fullPath.length() > 0 && (albumIndex == -1 && position < imageList.size() || albumIndex >= 0 && position < mGalleryList.size())) {
                        v.startAnimation(AnimationModel.ButtonClick());
                        // Opens the pager at this position without a smooth scroll, refreshes that
                        // page, then slides the panel up.
                        galleryShown = true;
                        mViewPager.setCurrentItem(position, false);
                        PageFragment.updateCurrentView(false);
                        mGallery.startAnimation(showGallery);
                        mGallery.setClickable(true);
                    }
                }
            });

            // Binding the cell imagePerPage positions before the end loads the next page for
            // Google (with the photo API) and Public albums. Example: 60 photos and 21 per page
            // trigger at position 39.
            if ((AlbumModel.curAlbumType.equals("Google") && AppInfo.useGooglePhotoApi || AlbumModel.curAlbumType.equals("Public")) && position == Math.max(0, mGalleryList.size() - (imagePerPage))) {
                int type = AlbumModel.curAlbumType.equals("Google") ? 0 : 1;
                getPhotosRecursive(type);
            }

        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Cancels pending image loads and clears the listeners, so a reused holder does not
            // act for its old position.
            PicassoView.mPicasso.cancelRequest(holder.img);
            holder.img.setOnClickListener(null);
            holder.mag.setOnClickListener(null);
        }

        //to redraw checkbox
        public void updateAllCheck () {
            // Placeholders are skipped. Holders of off-screen cells come back null and updateCheck
            // ignores them.
            for (int i = 0; i < mGalleryList.size(); i++) {
                if (mGalleryList.get(i).fullPath.length() > 0) {
                    ViewHolder holderTmp = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                    updateCheck(holderTmp, i);
                }
            }
        }

        //draw checkbox
        public void updateCheck (ViewHolder holder, int index) {
            // The index must be inside mGalleryList, and in no-album mode also inside imageList.
            // The check icon shows when the photo is selected, and the warning shows when
            // sizeCheckCore flags a loaded photo.
            boolean isChosen = albumIndex == -1 && index >= imageList.size() ? false : true;
            isChosen = index >= mGalleryList.size() ? false : isChosen;
            if (holder != null && isChosen) {
                if (albumIndex != -1) {
                    boolean selectOrNot = false;
                    for (int i = 0; i < imageList.size(); i++) {
                        if (imageList.get(i).fullPath.equals(mGalleryList.get(index).fullPath)) {
                            selectOrNot = true;
                            holder.check.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    if (!selectOrNot)
                        holder.check.setVisibility(View.INVISIBLE);
                } else {
                    if (imageList.get(index).chosen)
                        holder.check.setVisibility(View.VISIBLE);
                    else holder.check.setVisibility(View.INVISIBLE);
                }
                if (sizeCheckCore(mGalleryList.get(index).width, mGalleryList.get(index).height, mGalleryList.get(index).fullPath) != 0 && mGalleryList.get(index).fullPath.length() != 0)  // add bad photo check warning
                    holder.warn.setVisibility(View.VISIBLE);
                else holder.warn.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mGalleryList.size();
        }
    }

    /**
     * One full-screen page per gallery position, using the page's lists and sizes through
     * currentContext.
     */
    public static class PageFragment extends Fragment {

        /**
         * Overwritten by every page's onCreate, so it holds the last created page's position.
         * onViewCreated reads its own arguments instead.
         */
        static int position;

        /**
         * The position goes into the arguments, which FragmentStatePagerAdapter keeps when it
         * saves and restores pages.
         */
        public static PageFragment getInstance(int position) {
            PageFragment f = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            position = getArguments().getInt("position");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.gallery_item, container, false);
        }

        /**
         * Returns before setup when the activity, the page or its gallery list is gone. Icon
         * glyphs are 90% of checkIconSizeL and their boxes 125%: 194.4 px and 270 px on a 1080 px
         * page. It loads the image only while the gallery is shown.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            if (getActivity() == null) return;
            if (currentContext == null) return;

            if (currentContext.mGalleryList == null) return;

            super.onViewCreated(view, savedInstanceState);

            PicassoView img = (PicassoView)view.findViewById(R.id.gallery_image);
            img.setSize(DimensionInfo.layout.pageWidth, DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight);

            TextView checkView = (TextView)view.findViewById(R.id.gallery_check);
            FontManager.markAsIconContainer(checkView);
            checkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (currentContext.checkIconSizeL * 0.9f));
            checkView.setWidth(Math.round(currentContext.checkIconSizeL * 1.25f));
            checkView.setHeight(Math.round(currentContext.checkIconSizeL * 1.25f));

            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentIndex = currentContext.mViewPager.getCurrentItem();
                    if (currentContext.mGalleryList.get(currentIndex).fullPath.length() > 0) {
                        v.startAnimation(AnimationModel.ButtonClick());
                        currentContext.sizeCheck(currentIndex);
                    }
                }
            });
            TextView warnView = (TextView)view.findViewById(R.id.gallery_warn);
            FontManager.markAsIconContainer(warnView);
            warnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (currentContext.checkIconSizeL * 0.9f));
            warnView.setWidth(Math.round(currentContext.checkIconSizeL * 1.25f));
            warnView.setHeight(Math.round(currentContext.checkIconSizeL * 1.25f));
            warnView.setVisibility(View.INVISIBLE);

            TextView titleView = (TextView)view.findViewById(R.id.gallery_title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.photoTitleFont);
            titleView.setShadowLayer(DimensionInfo.font.photoTitleFont / 4, 0, 0, getResources().getColor(R.color.black));
            titleView.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, 0, 0);
            // The title width leaves room for padding on both sides and the check icon box.
            titleView.setWidth(DimensionInfo.layout.pageWidth - (DimensionInfo.font.unitPadding * 2) - Math.round(currentContext.checkIconSizeL * 1.25f));
            TextView subtitleView = (TextView)view.findViewById(R.id.gallery_subtitle);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.photoSubTitleFont);
            subtitleView.setShadowLayer(DimensionInfo.font.photoSubTitleFont / 4, 0, 0, getResources().getColor(R.color.black));
            subtitleView.setPadding(0, 0, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
            subtitleView.setWidth(DimensionInfo.layout.pageWidth - (DimensionInfo.font.unitPadding * 2) - Math.round(currentContext.checkIconSizeL * 1.25f));

            Bundle data = getArguments();
            int index = data.getInt("position");
            final AlbumModel.Photo photo = currentContext.mGalleryList.get(index);

            updateCheck(checkView, warnView, index);

            if (currentContext.galleryShown) {
                if (photo.fullPath.length() == 0) {
                    // A placeholder asks for a page of photos starting at its row start. Example:
                    // index 10 with 3 per row asks from 9.
                    int newIndex = (int)Math.floor((float)index / (float)currentContext.imagePerRow) * currentContext.imagePerRow;
                    currentContext.updateGetImagesQueue(newIndex, currentContext.imagePerPage);
                } else {
                    boolean isCloudImage = false;
                    if (currentContext.albumIndex == -1 && (photo.thumbPath.contains("http://") || photo.thumbPath.contains("https://")))
                        isCloudImage = true;

                    if (!isCloudImage) {
                        String imageUrl = photo.fullPath;
                        // Public albums show a variant named by inserting publicThumbName before
                        // the last '.': "a/b.jpg" becomes "a/b" + publicThumbName + ".jpg".
                        if (AlbumModel.curAlbumType.equals("Public")) {
                            int lastDir = imageUrl.lastIndexOf(".");
                            if (lastDir != -1) imageUrl = imageUrl.substring(0, lastDir) + AppInfo.publicThumbName + imageUrl.substring(lastDir);
                        }
                        img.updatePicassoParam(imageUrl, photo.orientation, photo.fullPath, photo.orientation, "noPlaceholder");
                    } else {
                        String thumbPath = currentContext.imageList.get(index).URL;
                        img.updatePicassoParam(thumbPath, photo.orientation, thumbPath, photo.orientation, "noPlaceholder");
                    }
                }
                if ((AlbumModel.curAlbumType.equals("Google") && AppInfo.useGooglePhotoApi || AlbumModel.curAlbumType.equals("Public")) && index == Math.max(0, currentContext.mGalleryList.size() - (currentContext.imagePerPage))) {
                    int type = AlbumModel.curAlbumType.equals("Google") ? 0 : 1;
                    currentContext.getPhotosRecursive(type);
                }
            }
        }

        /**
         * Refreshes the current page whenever a page becomes visible to the user.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) updateCurrentView(false);
        }

        /**
         * Refreshes the pager's current page: stores galleryPosition and the album position while
         * shown, resets the zoom unless reset is true, and sets the title, subtitle, check and
         * warning. The image is reloaded only when its source changed. It returns early if that
         * page has no fragment or view yet.
         */
        public static void updateCurrentView(boolean reset) {

            if (currentContext == null || currentContext.mViewPager == null || currentContext.vAdapter == null) return;

            int index = currentContext.mViewPager.getCurrentItem();
            if (currentContext.galleryShown) {
                currentContext.galleryPosition = index;
                if (AlbumModel.curAlbum != null) AlbumModel.curAlbum.position = index;
            }

            AlbumModel.Photo photo = currentContext.mGalleryList.get(index);
            Fragment itemView = currentContext.vAdapter.registeredFragments.get(index);
            if (itemView == null) return;
            View view = itemView.getView();
            if (view == null) return;
            PicassoView img = (PicassoView)view.findViewById(R.id.gallery_image);
            TextView checkView = (TextView)view.findViewById(R.id.gallery_check);
            TextView warnView = (TextView)view.findViewById(R.id.gallery_warn);
            if (!reset) {
                ZoomLayout zoom = (ZoomLayout)view.findViewById(R.id.gallery_image_zoom);
                zoom.initScaleAndTranslation();
            }

            TextView titleView = (TextView)view.findViewById(R.id.gallery_title);
            TextView subtitleView = (TextView)view.findViewById(R.id.gallery_subtitle);
            titleView.setText(photo.title);
            subtitleView.setText(photo.subtitle);

            updateCheck(checkView, warnView, index);

            String imageUrl = photo.fullPath;
            if (AlbumModel.curAlbumType.equals("Public")) {
                int lastDir = imageUrl.lastIndexOf(".");
                if (lastDir != -1) imageUrl = imageUrl.substring(0, lastDir) + AppInfo.publicThumbName + imageUrl.substring(lastDir);
            }
            if (img != null && !img.getSource().equals(imageUrl)) {
                boolean isCloudImage = false;
                if (currentContext.albumIndex == -1 && (photo.thumbPath.contains("http://") || photo.thumbPath.contains("https://")))
                    isCloudImage = true;
                if (!isCloudImage) {
                    img.updatePicassoParam(imageUrl, photo.orientation, photo.fullPath, photo.orientation, "noPlaceholder");
                } else  {
                    String thumbPath = currentContext.imageList.get(index).URL;
                    img.updatePicassoParam(thumbPath, photo.orientation, thumbPath, photo.orientation, "noPlaceholder");
                }
            }
        }

        /**
         * Colours the check with colorMain when selected and deepGray otherwise, using the same
         * selection test and warning rule as the grid.
         */
        public static void updateCheck(TextView checkView, TextView warnView, int index) {
            if (currentContext.albumIndex != -1) {
                boolean selectOrNot = false;
                for (int i = 0; i < currentContext.imageList.size(); i++) {
                    if (currentContext.imageList.get(i).fullPath.equals(currentContext.mGalleryList.get(index).fullPath)) {
                        checkView.setTextColor(Main.mContext.getResources().getColor(R.color.colorMain));
                        selectOrNot = true;
                        break;
                    }
                }
                if (!selectOrNot)
                    checkView.setTextColor(Main.mContext.getResources().getColor(R.color.deepGray));
            } else {
                if (currentContext.imageList.get(index).chosen)
                    checkView.setTextColor(Main.mContext.getResources().getColor(R.color.colorMain));
                else checkView.setTextColor(Main.mContext.getResources().getColor(R.color.deepGray));
            }
            if (currentContext.sizeCheckCore(currentContext.mGalleryList.get(index).width, currentContext.mGalleryList.get(index).height, currentContext.mGalleryList.get(index).fullPath) != 0 && currentContext.mGalleryList.get(index).fullPath.length() != 0)  // add bad photo check warning
                warnView.setVisibility(View.VISIBLE);
            else warnView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * registeredFragments maps live page positions to fragments. Entries are added on instantiate
     * and removed on destroy, so updateCurrentView can reach the current page's view.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Refreshes the page already shown before the new one is built.
            PageFragment.updateCurrentView(false);
            return PageFragment.getInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Pages match gallery cells one to one.
            return mGalleryList.size();
        }
    }
}
