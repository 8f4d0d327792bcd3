/*
 * Shows the album picker page. A horizontal bar lists album sources: the device, Google, Facebook,
 * Instagram and a public album list from the app's server. Below it, a scrolling list shows the
 * albums of the selected source. The constructor restores the current product's saved image and
 * frame selections from local storage, and onCreateView builds the header, footer and both lists.
 * Each cloud source follows one path: a refresh method clears that source's static list and
 * requests a token, then checkAuthStatus polls every 300 ms until the request ends and calls the
 * matching fetch method. That method parses albums into AlbumModel and copies them into albumArray
 * for the adapter. Binding the last row fetches the next page, and async callbacks check mAdapter
 * for null because onDestroyView clears it.
 */
package tw.com.valreto.valreto.views.photo;

import android.accounts.AccountManager;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Footer;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

/**
 * 相簿 頁面。
 */

public class ChooseAlbum extends valreToPage {
    /**
     * Runs before any view exists, so it only computes sizes and restores saved state. Any
     * exception, including a malformed saved string, is caught and recorded in restoreFailed,
     * which onCreateView checks.
     */
    public ChooseAlbum() {
        try {
            mPageLayoutId = R.layout.choose_album;
            mContentLayoutId = R.id.choose_album_content;
            withHeader = true;
            withFooter = true;
            showNaviBar = false;

            // Example: with a page width of 1080 the wrapper is round(280.8) = 281. With a page
            // height of 1920 and a header of 160, albumHeight is round(1760 / 7) = 251.
            thumbWrapperWidth = Math.round(DimensionInfo.layout.pageWidth * 0.26F);
            albumHeight = Math.round((float) (DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight) / 7);
            // Keeps a row no taller than the thumbnail wrapper is wide. In the example above 251
            // is below 281, so 251 is kept. On a very tall page the width bound wins.
            albumHeight = (albumHeight > thumbWrapperWidth) ? thumbWrapperWidth : albumHeight;
            getAuthCount = 0;
            preLoadInProgress = false;

            // With cloud albums on, the type bar is sized from the header height, for example 160
            // * 5 / 4 = 200 with icons of 200 * 2 / 3 = 133. The page opens on the source last
            // focused.
            if (AppInfo.cloudAlbumEnable) {
                albumTypeSize = DimensionInfo.layout.headerHeight * 5 / 4;
                albumTypeIconSize = albumTypeSize * 2 / 3;
                albumTypeIndex = 0;

                AlbumModel.curAlbumType = AlbumModel.focusAlbumType;

                // Finds the bar position of the current type. If the type is not in
                // AppInfo.albumType, the index stays 0 and the first tab is highlighted.
                for (int i = 0; i < AppInfo.albumType.length; i++) {
                    if (AppInfo.albumType[i].equals(AlbumModel.curAlbumType)) {
                        albumTypeIndex = i;
                        break;
                    }
                }
            } else {
                // Zero sizes matter because initAlbums sets the type bar height to albumTypeSize
                // and subtracts it from the list height, so with cloud albums off the bar takes no
                // space and the list fills the page.
                albumTypeSize = 0;
                albumTypeIconSize = 0;
                albumTypeIndex = 0;

                AlbumModel.curAlbumType = "Camera";
            }

            // Restore ImageList.
            String imageListSave = Main.localStorage.getString(ProductInfo.curProduct.productName + "ImageList", "");

            // The image list is stored as Gson JSON under a key built from the product name, so
            // each product keeps its own selection. An empty string means nothing was saved and
            // the shared instance is reset.
            if (imageListSave.length() > 0) {
                Gson gson = new Gson();
                ImageModels savedImages = gson.fromJson(imageListSave, new TypeToken<ImageModels>() {}.getType());
                imageList = ImageModels.getInstance();

                // If Gson yields null, imageList keeps the existing shared instance. Otherwise the
                // restored object replaces both the field and the shared instance.
                if (savedImages != null) {
                    imageList = savedImages;
                    ImageModels.updateInstance(savedImages);
                }
            } else {
                imageList = ImageModels.resetInstance();
            }

            // Restore FrameList.
            String frameListSave = Main.localStorage.getString(ProductInfo.curProduct.productName + "FrameList", "");

            if (frameListSave.length() > 0) {
                // The saved frame string is a JSON array followed directly by the last id. For
                // "[...]12", pos points just past the last "]", lastId becomes 12 and the string
                // is cut back to the array. If no digits follow, parseInt throws and the catch
                // sets restoreFailed.
                int pos = frameListSave.lastIndexOf("]") + 1;
                int lastId = Integer.parseInt(frameListSave.substring(pos));
                frameListSave = frameListSave.substring(0, pos);

                Gson gson = new Gson();
                FrameModels savedFrames = gson.fromJson(frameListSave, new TypeToken<FrameModels>() {}.getType());
                frameList = FrameModels.getInstance();

                if (savedFrames != null) {
                    savedFrames.lastId = lastId;
                    frameList = savedFrames;

                    // When no replace set is active, any leftover -999 entries in the restored
                    // frames are turned back into -1 before the frames become the shared instance.
                    if (ImageModels.getReplaceIdSet() == null) {
                        updateFrameList();
                    }

                    FrameModels.updateInstance(savedFrames);
                }
            } else {
                frameList = FrameModels.resetInstance();
            }

            // The product's page count follows the number of restored frames, or the size of the
            // reset list when nothing was saved.
            ProductInfo.curProduct.pageNum = frameList.size();

            // Without a saved image path, mark every frame as not uploaded.
            String imagePathSave = Main.localStorage.getString(ProductInfo.curProduct.productName + "ImagePath", "");

            if (imagePathSave.length() == 0) {
                frameList.forEach(new FrameModels.modelCallback() {
                    @Override
                    public void callback(FrameModels.FrameModel item) {
                        item.uploaded = false;
                    }
                });
            }
        } catch (Exception e) {
            // Any restore failure restarts the app, here when an activity is available, otherwise
            // once the view is created.
            restoreFailed = true;
            FragmentActivity activity = getActivity();

            if (activity != null) {
                Util.restartApp(activity);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout first, so mView exists even on the restart path.
        // Rendering is skipped there because the restored state is incomplete.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        if (restoreFailed) {
            FragmentActivity activity = getActivity();

            if (activity != null) {
                Util.restartApp(activity);
            }

            return mView;
        }

        try {
            // Rendering happens only while Main.curPage names this page. Otherwise the fragment
            // returns the bare inflated view.
            if (Main.curPage.equals("ChooseAlbum")) {
                renderHeader();
                renderFooter();
                checkAlbumValid();

                // The flag is cleared before use, so a pending token refresh is handled once. Only
                // the four cloud types map to a refresh; "Camera" leaves pos at -1 and nothing
                // runs.
                if (AppInfo.refreshAuthToken) {
                    AppInfo.refreshAuthToken = false;
                    int pos = -1;

                    switch (AlbumModel.curAlbumType) {
                        case "Google": pos = 0; break;
                        case "Facebook": pos = 1; break;
                        case "Instagram": pos = 2; break;
                        case "Public": pos = 3; break;
                    }

                    switch (pos) {
                        case 0: refreshGoogleAlbum(); break;
                        case 1: refreshFacebookAlbum(); break;
                        case 2: refreshInstagramAlbum(); break;
                        case 3: refreshPublicAlbum(); break;
                    }
                }
            }
        } catch (Exception e) {
            FragmentActivity activity = getActivity();

            if (activity != null) {
                Util.restartApp(activity);
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapters lets the RecyclerViews drop their views. Nulling mAdapter makes
        // later async callbacks skip notifyDataSetChanged, since each of them checks it first.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mAdapter = null;
        }

        if (mRecyclerViewT != null) {
            mRecyclerViewT.setAdapter(null);
            mAdapterT = null;
        }

        super.onDestroyView();
    }

    /**
     * The back target depends on how the page was reached. An active replace id set means the user
     * came to swap an image from the preview, so going back returns there rather than to the
     * product introduction.
     */
    void renderHeader() {
        Header header = mView.findViewById(R.id.choose_album_header);

        if (ImageModels.getReplaceIdSet() != null) {
            prePage = "ImagePreview";
        } else {
            prePage = "ProductIntroduction";
        }

        String title = String.format(getString(R.string.choose_album_title), ProductInfo.curProduct.nameShort);
        SpannableString spanTitle = new SpannableString(title);
        // Everything from the first line break of the formatted title to its end is drawn at 75%
        // of the normal size, giving a smaller second line.
        spanTitle.setSpan(new RelativeSizeSpan(0.75f), title.indexOf("\n"), title.length(), 0);

        header
            .setPrevButton(AppInfo.pageName.get(prePage), new Header.HeaderListener() {
                @Override
                public void onClick() {
                    goPrev();
                }
            })
            .setNextButton(R.string.qna, new Header.HeaderListener() {
                @Override
                public void onClick() {
                    Main.navigate("QnA", 1);
                }
            })
            .setTitle(title, spanTitle);
    }

    /**
     * updateFooter runs first to set the prev and centre buttons. The next button then becomes a
     * sign-out action that clears the Google session, cached Google albums, pagination, cover and
     * token, and moves the tab bar back to the first source.
     */
    void renderFooter() {
        updateFooter();

        Footer footer = mView.findViewById(R.id.choose_album_footer);

        footer.setNextButtonAsButton(R.string.choose_album_sign_out, new Footer.FooterListener() {
            @Override
            public void onClick() {
                Main.googleSignOut();
                AlbumModel.resetAlbumPicasa();
                AppInfo.GoogleNextPagination = "";
                AppInfo.GoogleAutoBackCover = "";
                AppInfo.GoogleAuthToken = "";

                mAdapterT.resetIconText();
            }
        });
    }

    /**
     * The centre button shows the stored Google account email. The footer is kept only while
     * Google is the focused source, where that email and the sign-out button apply.
     */
    void updateFooter() {
        Footer footer = mView.findViewById(R.id.choose_album_footer);

        footer
            .setPrevButton(R.string.user_info)
            .setCenterButton(Main.localStorage.getString("GOOGLE_EMAIL", ""));

        // withFooter is updated before updateContentSize is called, so the content area is resized
        // with the new footer setting.
        if (!AlbumModel.focusAlbumType.equals("Google")) {
            withFooter = false;
        } else {
            withFooter = true;
        }

        updateContentSize();
    }

    /**
     * Builds both RecyclerViews and the pull-to-refresh handler. checkAlbumValid calls it, and it
     * runs again after each successful device rescan, replacing both adapters with fresh ones.
     */
    void initAlbums() {
        int pos = -1;

        switch (AlbumModel.curAlbumType) {
            case "Camera": pos = 0; break;
            case "Google": pos = 1; break;
            case "Facebook": pos = 2; break;
            case "Instagram": pos = 3; break;
            case "Public": pos = 4; break;
        }

        switch (pos) {
            // albumArray is a copy of the static list for the current type. Later changes to the
            // static list reach the adapter only when a fetch or a tab click copies it again. An
            // unknown type leaves albumArray unchanged.
            case 0: albumArray = new ArrayList<>(AlbumModel.albumArray); break;
            case 1: albumArray = new ArrayList<>(AlbumModel.picasaArray); break;
            case 2: albumArray = new ArrayList<>(AlbumModel.fbArray); break;
            case 3: albumArray = new ArrayList<>(AlbumModel.igArray); break;
            case 4: albumArray = new ArrayList<>(AlbumModel.publicArray); break;
        }

        // Album Type
        mRecyclerViewT = mView.findViewById(R.id.choose_album_type);
        ((LinearLayout.LayoutParams) mRecyclerViewT.getLayoutParams()).height = albumTypeSize;
        mRecyclerViewT.setHasFixedSize(true);
        mRecyclerViewT.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
        mAdapterT = new AlbumTypeAdapter();
        mRecyclerViewT.setAdapter(mAdapterT);
        mRecyclerViewT.setItemAnimator(null);

        // Album List
        mRecyclerView = mView.findViewById(R.id.choose_album_list);
        // The list takes the page height minus the header and the tab bar. Example: 1920 - 160 -
        // 200 = 1560 px.
        mRecyclerView.getLayoutParams().height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - albumTypeSize;
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        mAdapter = new AlbumAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(null);

        mSwipeRefreshLayout = mView.findViewById(R.id.choose_album_list_refresh);

        // Pull-to-refresh acts on the tab that is highlighted (albumTypeIndex), not on
        // AlbumModel.curAlbumType. The two differ once the user switches tabs.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                int pos = -1;

                switch (AppInfo.albumType[albumTypeIndex]) {
                    case "Camera": pos = 0; break;
                    case "Google": pos = 1; break;
                    case "Facebook": pos = 2; break;
                    case "Instagram": pos = 3; break;
                    case "Public": pos = 4; break;
                }

                switch (pos) {
                    // For the device source, the shared album list is reset and the device is
                    // scanned again by updateAlbum, which stops the refresh indicator when done.
                    case 0: AlbumModel.resetAlbum(); updateAlbum(); break;
                    case 1: refreshGoogleAlbum(); break;
                    case 2: refreshFacebookAlbum(); break;
                    case 3: refreshInstagramAlbum(); break;
                    case 4: refreshPublicAlbum(); break;
                }
            }
        });
    }

    /**
     * The lists are built only once the device has at least one album. With none, an alert offers
     * a retry that rescans the device and calls this method again, repeating until an album is
     * found.
     */
    void checkAlbumValid() {
        if (AlbumModel.albumArray.size() == 0) {
            new Alert("alert")
                .setMsgId(R.string.choose_album_noAlbumFound)
                .setLeftButton(R.string.choose_album_noAlbumRetry, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        // The spinner covers the scan and is stopped first in the result callback.
                        Main.mSpinner.start();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new Util.getAlbum(new Util.getAlbum.AsyncResponse() {
                                @Override
                                public void processFinish(ArrayList<AlbumModel.Album> albumArray) {
                                    Main.mSpinner.stop();

                                    ArrayList<AlbumModel.Album> albumTemp = new ArrayList<>();

                                    for (int i = 0; i < albumArray.size(); i++) {
                                        AlbumModel.Album album = albumArray.get(i);

                                        // Only valid albums are kept. Those whose thumbnail path
                                        // contains "system/media" are held back and added after
                                        // the others. Example: scanned A (system/media), B and C
                                        // (system/media) end up in the order B, A, C.
                                        if (album.valid) {
                                            if (album.albumThumbnail.contains("system/media")) {
                                                albumTemp.add(album);
                                            } else {
                                                AlbumModel.albumArray.add(album);
                                            }
                                        }
                                    }

                                    for (int i = 0; i < albumTemp.size(); i++) {
                                        AlbumModel.albumArray.add(albumTemp.get(i));
                                    }

                                    // Rechecking either builds the lists, when albums were found,
                                    // or shows the retry alert again.
                                    checkAlbumValid();
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // executeOnExecutor is unavailable before Honeycomb.
                            //noinspection deprecation
                            new Util.getAlbum(new Util.getAlbum.AsyncResponse() {
                                @Override
                                public void processFinish(ArrayList<AlbumModel.Album> albumArray) {
                                    Main.mSpinner.stop();

                                    ArrayList<AlbumModel.Album> albumTemp = new ArrayList<>();

                                    for (int i = 0; i < albumArray.size(); i++) {
                                        AlbumModel.Album album = albumArray.get(i);

                                        if (album.valid) {
                                            if (album.albumThumbnail.contains("system/media")) {
                                                albumTemp.add(album);
                                            } else {
                                                AlbumModel.albumArray.add(album);
                                            }
                                        }
                                    }

                                    for (int i = 0; i < albumTemp.size(); i++) {
                                        AlbumModel.albumArray.add(albumTemp.get(i));
                                    }

                                    checkAlbumValid();
                                }
                            }).execute();
                        }
                    }
                })
                .show();
        } else {
            initAlbums();
        }
    }

    /**
     * Clears cached Google albums, the next page token and the auto-backup cover. It marks a token
     * request as in progress, asks Util to obtain a Google token, and starts polling. Clearing the
     * cover makes the next fetch start with the cover request.
     */
    void refreshGoogleAlbum() {
        AlbumModel.resetAlbumPicasa();

        AppInfo.getAuthTokenInProcess = true;
        AppInfo.GoogleNextPagination = "";
        AppInfo.GoogleAutoBackCover = "";
        Util.accessPicasa();

        checkAuthStatus();
    }

    /**
     * Resetting the offset to 0 makes the next Graph request start at the first page and makes its
     * callback clear the Facebook list.
     */
    void refreshFacebookAlbum() {
        AlbumModel.resetAlbumFB();

        AppInfo.getAuthTokenInProcess = true;
        AppInfo.FacebookAlbumNextPosition = 0;
        Util.accessFB();

        checkAuthStatus();
    }

    /**
     * Clearing the next URL makes parseInstagramAlbum treat the next response as the first page
     * and reset the Instagram list.
     */
    void refreshInstagramAlbum() {
        AlbumModel.resetAlbumIG();

        AppInfo.getAuthTokenInProcess = true;
        AppInfo.InstagramNextURL = "";
        Util.accessIG();

        checkAuthStatus();
    }

    /**
     * The public source needs no token, so getAuthTokenInProcess is left as it is and the poll
     * goes on to the fetch as soon as no request is pending.
     */
    void refreshPublicAlbum() {
        AlbumModel.resetAlbumPublic();

        checkAuthStatus();
    }

    /**
     * Scans the device only while the album adapter exists, so nothing runs after onDestroyView.
     * The scan result is merged into AlbumModel.albumArray with the same ordering as the retry
     * path in checkAlbumValid.
     */
    void updateAlbum() {
        if (mAdapter != null) {
            new Util.getAlbum(new Util.getAlbum.AsyncResponse() {
                @Override
                public void processFinish(ArrayList<AlbumModel.Album> albumArray) {
                    Util.updateLog("Album number " + albumArray.size());

                    ArrayList<AlbumModel.Album> albumTemp = new ArrayList<>();

                    for (int i = 0; i < albumArray.size(); i++) {
                        AlbumModel.Album album = albumArray.get(i);

                        if (album.valid) {
                            if (album.albumThumbnail.contains("system/media")) {
                                albumTemp.add(album);
                            } else {
                                AlbumModel.albumArray.add(album);
                            }
                        }
                    }

                    for (int i = 0; i < albumTemp.size(); i++) {
                        AlbumModel.albumArray.add(albumTemp.get(i));
                    }

                    Util.updateLog("Valid album number " + AlbumModel.albumArray.size());
                    // Stops the pull-to-refresh indicator started by the swipe that led here.
                    mSwipeRefreshLayout.setRefreshing(false);

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    // Rechecking rebuilds the lists through initAlbums when albums exist, so
                    // albumArray is copied again from the updated static list.
                    checkAlbumValid();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Polls every 300 ms while a token request is in progress and the fragment is attached. When
     * the request ends, it starts the fetch for the highlighted tab, or shows an alert and falls
     * back to the first tab if no token arrived.
     */
    void checkAuthStatus() {
        if (AlbumModel.focusAlbumType.equals("Instagram")) {
            // The counter grows only while Instagram is focused and drives the re-request below.
            getAuthCount++;
        }

        Util.setTimeout(new Util.timeoutCallback() {
            @Override
            public void runCallback() {
                // A poll that fires after the fragment is detached stops there, which ends the
                // loop.
                if (isAdded()) {
                    if (AppInfo.getAuthTokenInProcess) {
                        // Example: with Instagram focused, the count reaches 6 on the sixth poll,
                        // about 1.8 s in. If Instagram has not loaded, the count resets and a new
                        // token request is sent, so this repeats roughly every 1.8 s until the
                        // request finishes.
                        if (getAuthCount > 5 && AlbumModel.focusAlbumType.equals("Instagram") && !AppInfo.InstagramLoad) {
                            getAuthCount = 0;
                            AppInfo.getAuthTokenInProcess = true;
                            Util.accessIG();
                        }

                        checkAuthStatus();
                    } else {
                        getAuthCount = 0;
                        int pos = -1;

                        // The tab index picks the fetch, so a switch between tabs while polling
                        // changes which source is loaded. The first tab maps to no case and
                        // nothing is fetched.
                        switch (AppInfo.albumType[albumTypeIndex]) {
                            case "Google": pos = 0; break;
                            case "Facebook": pos = 1; break;
                            case "Instagram": pos = 2; break;
                            case "Public": pos = 3; break;
                        }

                        switch (pos) {
                            case 0:
                                // An empty token after the request ends means sign-in did not
                                // complete. The alert names the source and resetIconText returns
                                // the bar to the first tab.
                                if (AppInfo.GoogleAuthToken.length() == 0) {
                                    new Alert("alert")
                                        .setMsg(String.format(Locale.US, getString(R.string.choose_album_get_auth_empty), AppInfo.albumType[albumTypeIndex]))
                                        .show();

                                    mAdapterT.resetIconText();
                                } else {
                                    Main.mSpinner.start(R.string.spinner_access_network_albums);
                                    getGooglePhotosAlbum();
                                }
                                break;
                            case 1:
                                if (AccessToken.getCurrentAccessToken() == null) {
                                    new Alert("alert")
                                        .setMsg(String.format(Locale.US, getString(R.string.choose_album_get_auth_empty), AppInfo.albumType[albumTypeIndex]))
                                        .show();

                                    mAdapterT.resetIconText();
                                } else {
                                    Main.mSpinner.start(R.string.spinner_access_network_albums);
                                    getFBAlbum();
                                }
                                break;
                            case 2:
                                if (AppInfo.InstagramAuthToken.length() == 0) {
                                    new Alert("alert")
                                        .setMsg(String.format(Locale.US, getString(R.string.choose_album_get_auth_empty), AppInfo.albumType[albumTypeIndex]))
                                        .show();

                                    mAdapterT.resetIconText();
                                } else {
                                    Main.mSpinner.start(R.string.spinner_access_network_albums);
                                    getIGAlbum();
                                }
                                break;
                            case 3:
                                Main.mSpinner.start(R.string.spinner_access_network_albums);
                                getPublicAlbum();
                                break;
                        }
                    }
                }
            }
        }, 300);
    }

    /**
     * Runs in up to two stages. If no auto-backup cover is known yet, getCoverPhoto is true and
     * the response is expected to carry media items followed by the "GOOGLECOVER" marker.
     * complete() then calls this method again, and since the cover is now set, the second response
     * is parsed as albums. Later pages come from the bind of the last row.
     */
    void getGooglePhotosAlbum() {
        final boolean getCoverPhoto = (AppInfo.GoogleAutoBackCover.length() == 0);

        Util.ajaxCloudAlbum(AppInfo.GoogleAuthToken, "Google", new Util.ajaxCallback() {
            @Override
            public void success(String res) {
                // Without the marker, or with the Photos API off, the response is an album page.
                // It is parsed into picasaArray and copied into albumArray.
                if (!res.contains("GOOGLECOVER") || !AppInfo.useGooglePhotoApi) {
                    parseGooglePhotoAlbum(res);

                    mSwipeRefreshLayout.setRefreshing(false);
                    albumArray = new ArrayList<>(AlbumModel.picasaArray);

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Only the text before the marker is parsed as JSON.
                    int posEnd = res.indexOf("GOOGLECOVER");
                    res = res.substring(0, posEnd);

                    try {
                        JSONObject json = new JSONObject(res);
                        JSONArray mediaItems = json.getJSONArray("mediaItems");
                        // The first media item's base URL becomes the auto-backup cover. If there
                        // are no items, getJSONObject throws and the catch marks the cover as an
                        // error.
                        AppInfo.GoogleAutoBackCover = mediaItems.getJSONObject(0).getString("baseUrl");

                        // A blank URL is replaced by "Empty" so the cover counts as known and
                        // complete() does not request it again.
                        if (AppInfo.GoogleAutoBackCover.length() == 0) {
                            AppInfo.GoogleAutoBackCover = "Empty";
                        }

                        // The array is sized to the number of items, and preloadSize is then
                        // reused as the fill index. If no items exist, the old array is not
                        // replaced and the check below sets it to null.
                        int preloadSize = mediaItems.length();

                        if (preloadSize > 0) {
                            googleBackupPreload = new AlbumModel.Photo[preloadSize];
                        }

                        preloadSize = 0;

                        for (int i = 0; i < mediaItems.length(); i++) {
                            JSONObject mediaItem = mediaItems.getJSONObject(i);
                            JSONObject mediaMetadata = mediaItem.getJSONObject("mediaMetadata");

                            String photoName = mediaItem.getString("filename") + "|" + mediaItem.getString("mimeType");
                            // The full-size URL appends "=d" and the filename with its MIME type
                            // between the two AppInfo tags. The thumbnail URL appends the
                            // configured thumbnail size.
                            String mUrl = mediaItem.getString("baseUrl") + "=d" + AppInfo.GooglePhotoTagS + photoName + AppInfo.GooglePhotoTagE;
                            String tUrl = mediaItem.getString("baseUrl") + AppInfo.GoogleThumbnailSize;

                            int mHeight = mediaMetadata.has("height") ? mediaMetadata.getInt("height") : 0;
                            int mWidth = mediaMetadata.has("width") ? mediaMetadata.getInt("width") : 0;

                            // Width and height default to 0 when the metadata lacks them, and the
                            // last constructor argument is true only when the width is known.
                            googleBackupPreload[preloadSize++] = new AlbumModel.Photo(mUrl, tUrl, mWidth, mHeight, ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_NORMAL, mWidth > 0);
                        }

                        if (preloadSize == 0) {
                            googleBackupPreload = null;
                        }

                        // The token for the next page of the backup media is kept so the
                        // auto-backup album can carry it.
                        if (json.has("nextPageToken")) {
                            googleBackupPagination = json.getString("nextPageToken");
                        } else {
                            googleBackupPagination = "";
                        }
                    } catch (JSONException e) {
                        // A parse error marks the cover as failed, which stops complete() from
                        // starting the second stage.
                        AppInfo.GoogleAutoBackCover = "GetAlbumError";
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void timeout(int status) {
                // Marking the cover as failed keeps complete() from chaining another request while
                // the alert is open.
                AppInfo.GoogleAutoBackCover = "GetAlbumError";

                new Alert("confirm")
                    .setMsgId(R.string.network_timeout_msg)
                    .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            mAdapterT.resetIconText();
                        }
                    })
                    .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            // Retry invalidates the cached Google token with the account manager
                            // and clears it, so the refresh obtains a new token instead of reusing
                            // the one that failed.
                            AccountManager am = AccountManager.get(Main.mContext);
                            am.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);

                            AppInfo.GoogleAuthToken = "";
                            refreshGoogleAlbum();
                        }
                    })
                    .show();
            }

            @Override
            public void error(int status) {
                AppInfo.GoogleAutoBackCover = "GetAlbumError";

                new Alert("confirm")
                    .setMsgId(R.string.network_error_msg)
                    .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            mAdapterT.resetIconText();
                        }
                    })
                    .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            AccountManager am = AccountManager.get(Main.mContext);
                            am.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);

                            AppInfo.GoogleAuthToken = "";
                            refreshGoogleAlbum();
                        }
                    })
                    .show();
            }

            @Override
            public void onProgress(int progress) {}

            @Override
            public void complete() {
                // Starts the album request right after a successful cover request. Otherwise,
                // after an album page or any failure, it updates the footer and stops the spinner.
                if (getCoverPhoto && AppInfo.useGooglePhotoApi && !AppInfo.GoogleAutoBackCover.equals("GetAlbumError")) {
                    getGooglePhotosAlbum();
                } else {
                    updateFooter();
                    Main.mSpinner.stop();
                }
            }
        });
    }

    /**
     * Parses the album list, from the Google Photos API or from the older Picasa feed.
     **/
    void parseGooglePhotoAlbum(String res) {
        // Parses either a Google Photos API JSON page or a Picasa XML feed. Both fill
        // AlbumModel.picasaArray, and the caller copies it into albumArray afterwards.
        if (AppInfo.useGooglePhotoApi) {
            // An empty page token means this is the first page, so earlier albums are cleared.
            // Later pages append.
            if (AppInfo.GoogleNextPagination.length() == 0) {
                AlbumModel.resetAlbumPicasa();
            }

            AlbumModel.Album album;

            try {
                JSONObject json = new JSONObject(res);

                // The stored token lets the last-row bind request the next page. An empty value
                // stops that paging.
                if (json.has("nextPageToken")) {
                    AppInfo.GoogleNextPagination = json.getString("nextPageToken");
                } else {
                    AppInfo.GoogleNextPagination = "";
                }

                // The synthetic auto-backup album is added only as the first entry of an empty
                // list. It uses the cover, page token and preloaded photos from the first stage of
                // getGooglePhotosAlbum.
                if (AlbumModel.picasaArray.size() == 0 && AppInfo.showGoogleAutoBackup) {
                    album = new AlbumModel.Album();
                    album.uriIndex = 0;
                    album.valid = true;
                    album.albumNameUnique = "AutoBackup";
                    album.bucketID = album.albumNameUnique;
                    // A size of -1 makes the row show no count.
                    album.albumSize = -1;
                    album.albumThumbnail = AppInfo.GoogleAutoBackCover + AppInfo.GoogleThumbnailSize;
                    album.albumThumbnailMini = album.albumThumbnail;
                    album.albumThumbOrientation = ExifInterface.ORIENTATION_NORMAL;
                    album.albumThumbOrientationMini = ExifInterface.ORIENTATION_NORMAL;
                    album.albumName = "Auto Backup";
                    album.googlePagination = googleBackupPagination;

                    if (googleBackupPreload != null) {
                        for (int i = 0; i < googleBackupPreload.length; i++) {
                            if (googleBackupPreload[i] != null) {
                                album.preLoadList.add(googleBackupPreload[i]);
                            }
                        }
                    }

                    AlbumModel.picasaArray.add(album);
                }

                // A response without "albums" throws here. Any auto-backup album already added is
                // kept, so the catch below finds a non-empty list and shows no alert.
                JSONArray albums = json.getJSONArray("albums");

                for (int i = 0; i < albums.length(); i++) {
                    JSONObject jo = albums.getJSONObject(i);

                    album = new AlbumModel.Album();
                    album.uriIndex = 0;
                    album.valid = true;
                    album.albumNameUnique = jo.getString("id");
                    album.bucketID = album.albumNameUnique;
                    album.albumSize = jo.getInt("mediaItemsCount");
                    album.albumThumbnail = jo.getString("coverPhotoBaseUrl") + AppInfo.GoogleThumbnailSize;
                    album.albumThumbnailMini = album.albumThumbnail;
                    album.albumThumbOrientation = ExifInterface.ORIENTATION_NORMAL;
                    album.albumThumbOrientationMini = ExifInterface.ORIENTATION_NORMAL;

                    if (jo.has("title")) {
                        album.albumName = jo.getString("title");
                    } else {
                        // Untitled albums are numbered by their position. Example: with three
                        // albums already in the list, including the auto-backup entry, the next
                        // untitled one is "Album #4".
                        album.albumName = "Album #" + (AlbumModel.picasaArray.size() + 1);
                    }

                    AlbumModel.picasaArray.add(album);
                }
            } catch (JSONException e) {
                // Only a page that produced no albums at all triggers the log and the alert. Retry
                // clears the token so a new one is requested.
                if (AlbumModel.picasaArray.size() == 0) {
                    sendErrorMail(res);

                    Main.mSpinner.stop();

                    new Alert("confirm")
                        .setMsgId(R.string.choose_album_albumEmpty)
                        .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                mAdapterT.resetIconText();
                            }
                        })
                        .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                AppInfo.GoogleAuthToken = "";
                                refreshGoogleAlbum();
                            }
                        })
                        .show();
                }
            }
        } else {
            // Scans the Picasa feed as text. Each "<gphoto:id>" starts an album, followed in order
            // by its photo count, thumbnail URL and title. The list is cleared first because this
            // path has no paging.
            int posStart = res.indexOf("<gphoto:id>");
            int posEnd;
            AlbumModel.resetAlbumPicasa();

            while (posStart != -1) {
                AlbumModel.Album album = new AlbumModel.Album();
                album.uriIndex = 0;
                album.valid = true;
                posEnd = res.indexOf("</gphoto:id>", posStart + 1);
                // The offsets 11, 18, 22 and 26 are the lengths of the opening tags or attribute
                // prefixes, so each substring starts right after its tag.
                album.albumNameUnique = res.substring(posStart + 11, posEnd);
                album.bucketID = album.albumNameUnique;

                posStart = res.indexOf("<gphoto:numphotos>", posEnd + 1);
                posEnd = res.indexOf("</gphoto:numphotos>", posStart + 1);
                album.albumSize = Integer.parseInt(res.substring(posStart + 18, posEnd));

                posStart = res.indexOf("<media:thumbnail url='", posEnd + 1);
                posEnd = res.indexOf("' height=", posStart + 1);
                album.albumThumbnail = res.substring(posStart + 22, posEnd);
                album.albumThumbnailMini = album.albumThumbnail;

                album.albumThumbOrientation = ExifInterface.ORIENTATION_NORMAL;
                album.albumThumbOrientationMini = ExifInterface.ORIENTATION_NORMAL;

                posStart = res.indexOf("<media:title type='plain'>", posEnd + 1);
                posEnd = res.indexOf("</media:title>", posStart + 1);
                album.albumName = res.substring(posStart + 26, posEnd);

                // The next album's id is searched for after the current title, and the loop ends
                // when no further id exists.
                posStart = res.indexOf("<gphoto:id>", posEnd + 1);

                AlbumModel.picasaArray.add(album);
            }
        }
    }

    void getFBAlbum() {
        // Requests a page of the user's albums with offset FacebookAlbumNextPosition and limit
        // FacebookAlbumLimit, asking only for id, name, count and cover images. The callback runs
        // when the Graph request completes.
        GraphRequest request = new GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/" + AccessToken.getCurrentAccessToken().getUserId() + "?fields=albums.offset(" + AppInfo.FacebookAlbumNextPosition + ").limit(" + AppInfo.FacebookAlbumLimit + "){id,name,count,cover_photo{images}}",
            null,
            HttpMethod.GET,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // Offset 0 means the first page, so earlier Facebook albums are cleared.
                    if (AppInfo.FacebookAlbumNextPosition == 0) {
                        AlbumModel.resetAlbumFB();
                    }

                    // The offset advances before parsing. Example: with a limit of 10, the first
                    // call uses offset 0 and leaves 10 for the next page request made by the
                    // last-row bind.
                    AppInfo.FacebookAlbumNextPosition += AppInfo.FacebookAlbumLimit;

                    try {
                        JSONObject data = response.getJSONObject().getJSONObject("albums");
                        JSONArray array = data.getJSONArray("data");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jArray = array.getJSONObject(i);

                            // Albums without a cover photo are skipped. The last entry of the
                            // cover's images array is used as the thumbnail.
                            if (jArray.has("cover_photo")) {
                                JSONArray tnArray = jArray.getJSONObject("cover_photo").getJSONArray("images");
                                JSONObject tnObj = tnArray.getJSONObject(tnArray.length() - 1);

                                AlbumModel.Album album = new AlbumModel.Album();
                                album.uriIndex = 0;
                                album.valid = true;
                                album.albumNameUnique = jArray.getString("id");
                                album.bucketID = album.albumNameUnique;
                                album.albumSize = jArray.getInt("count");
                                album.albumThumbnail = tnObj.getString("source");
                                album.albumThumbnailMini = album.albumThumbnail;
                                album.albumThumbOrientation = ExifInterface.ORIENTATION_NORMAL;
                                album.albumThumbOrientationMini = ExifInterface.ORIENTATION_NORMAL;
                                album.albumName = jArray.getString("name");

                                AlbumModel.fbArray.add(album);
                            }
                        }

                        mSwipeRefreshLayout.setRefreshing(false);
                        albumArray = new ArrayList<>(AlbumModel.fbArray);

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        Main.mSpinner.stop();
                    } catch (Exception e) {
                        // A response without "albums" resets the offset to 0, which stops the
                        // last-row bind from asking for more pages.
                        if (!response.getJSONObject().has("albums")) {
                            AppInfo.FacebookAlbumNextPosition = 0;
                        }

                        mSwipeRefreshLayout.setRefreshing(false);

                        // If earlier pages loaded albums, a failed page is shown as the end of the
                        // list. An alert appears only when the list is empty.
                        if (AlbumModel.fbArray.size() > 0) {
                            albumArray = new ArrayList<>(AlbumModel.fbArray);

                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }

                            Main.mSpinner.stop();
                        } else {
                            sendErrorMail(response.toString());
                            Main.mSpinner.stop();

                            new Alert("confirm")
                                .setMsgId(R.string.network_error_msg)
                                .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        mAdapterT.resetIconText();
                                    }
                                })
                                .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        refreshFacebookAlbum();
                                    }
                                })
                                .show();
                        }
                    }

                    // Runs after both outcomes, so the footer follows the focused source.
                    updateFooter();
                }
            }
        );

        request.executeAsync();
    }

    /**
     * Sends a parse-failure report only when AppInfo.cloudAlbumLog is on. The title carries the
     * source, app version, stored host id and device details, and the body carries the stored
     * phone number, user name and the raw response. All callbacks are empty, so the result is
     * ignored.
     */
    void sendErrorMail(String res) {
        if (AppInfo.cloudAlbumLog) {
            Map<String, String> data = new HashMap<>(3);
            data.put("mail", "album-log@mail.example");
            data.put("title", AlbumModel.focusAlbumType + " parse error, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
            data.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + " UserName: " + Main.localStorage.getString("userName", "") + " Content: " + res);

            Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, data, null, 0), new Util.ajaxCallback() {
                @Override
                public void success(String res) {}

                @Override
                public void timeout(int status) {}

                @Override
                public void error(int status) {}

                @Override
                public void onProgress(int progress) {}

                @Override
                public void complete() {}
            });
        }
    }

    /**
     * Requests an Instagram page with the current token. A response that fails the format check
     * clears the token and restarts the whole token and fetch cycle. Network failures offer the
     * same restart from an alert.
     */
    void getIGAlbum() {
        Util.ajaxCloudAlbum(AppInfo.InstagramAuthToken, "Instagram", new Util.ajaxCallback() {
            @Override
            public void success(String res) {
                boolean result = true;

                try {
                    JSONObject jsonObject = new JSONObject(res);

                    // The old API reports success through meta.code 200, and the new API through
                    // the presence of "data". Unreadable JSON counts as failure.
                    if (!AppInfo.InstagramNewApi) {
                        JSONObject meta = jsonObject.getJSONObject("meta");
                        result = (meta.getInt("code") == 200);
                    } else {
                        result = jsonObject.has("data");
                    }
                } catch (JSONException je) {
                    result = false;
                }

                if (result) {
                    parseInstagramAlbum(res);

                    mSwipeRefreshLayout.setRefreshing(false);
                    albumArray = new ArrayList<>(AlbumModel.igArray);

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    AppInfo.InstagramAuthToken = "";
                    refreshInstagramAlbum();
                }
            }

            @Override
            public void timeout(int status) {
                new Alert("confirm")
                    .setMsgId(R.string.network_error_msg)
                    .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            mAdapterT.resetIconText();
                        }
                    })
                    .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            AppInfo.InstagramAuthToken = "";
                            refreshInstagramAlbum();
                        }
                    })
                    .show();
            }

            @Override
            public void error(int status) {
                new Alert("confirm")
                    .setMsgId(R.string.network_error_msg)
                    .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            mAdapterT.resetIconText();
                        }
                    })
                    .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            AppInfo.InstagramAuthToken = "";
                            refreshInstagramAlbum();
                        }
                    })
                    .show();
            }

            @Override
            public void onProgress(int progress) {}

            @Override
            public void complete() {
                // Runs after every outcome, including the restart path, so the spinner stops here.
                updateFooter();
                Main.mSpinner.stop();
            }
        });
    }

    /**
     * Each Instagram post becomes one album row, with the post id as its bucket id. An empty next
     * URL marks the first page and clears the list, and later pages append.
     */
    void parseInstagramAlbum(String res) {
        if (AppInfo.InstagramNextURL.length() == 0) {
            AlbumModel.resetAlbumIG();
        }

        // parseError turns false as soon as the paging and data keys are found, so an exception
        // while reading items after that point does not trigger the alert.
        boolean parseError = true;

        if (!AppInfo.InstagramNewApi) {
            try {
                JSONObject jsonObject = new JSONObject(res);

                if (jsonObject.has("pagination") && jsonObject.has("data")) {
                    parseError = false;

                    JSONObject pagination = jsonObject.getJSONObject("pagination");

                    if (pagination.has("next_url")) {
                        AppInfo.InstagramNextURL = pagination.getString("next_url");
                    } else {
                        AppInfo.InstagramNextURL = "";
                    }

                    JSONArray igData = jsonObject.getJSONArray("data");

                    for (int i = 0; i < igData.length(); i++) {
                        JSONObject jData = igData.getJSONObject(i);
                        String mediaType = jData.getString("type");

                        // The account's username is read from the first post of an empty list. It
                        // is stored and logged only when it is non-empty and differs from the
                        // stored one.
                        if (AlbumModel.igArray.size() == 0 && jData.has("user")) {
                            JSONObject jUser = jData.getJSONObject("user");
                            String IG_ID = jUser.has("id") ? jUser.getString("id") : "";
                            String IG_USER = jUser.has("username") ? jUser.getString("username") : "";
                            String IG_NAME = jUser.has("full_name") ? jUser.getString("full_name") : "";

                            if (!Main.localStorage.getString("IG_USER", "").equals(IG_USER) && IG_USER.length() > 0) {
                                Main.localStorageW.putString("IG_USER", IG_USER).apply();
                                Util.NewLog("IG Info", IG_ID + ", " + IG_USER + ", " + IG_NAME);
                            }
                        }

                        if (!mediaType.equals("video")) {  // Skip videos.
                            AlbumModel.Album album = new AlbumModel.Album();
                            album.uriIndex = 0;
                            album.valid = true;
                            album.albumNameUnique = jData.getString("id");
                            album.bucketID = album.albumNameUnique;

                            // A single image counts as one photo, and any other kept type counts
                            // the entries of its carousel_media array.
                            if (mediaType.equals("image")) {
                                album.albumSize = 1;
                            } else {
                                album.albumSize = jData.getJSONArray("carousel_media").length();
                            }

                            album.albumThumbnail = jData.getJSONObject("images").getJSONObject("thumbnail").getString("url");
                            album.albumThumbnailMini = album.albumThumbnail;
                            album.albumThumbOrientation = ExifInterface.ORIENTATION_NORMAL;
                            album.albumThumbOrientationMini = ExifInterface.ORIENTATION_NORMAL;

                            // The caption is tested through its string form, so a JSON null
                            // caption gets a numbered name such as "Album #1".
                            if (!jData.get("caption").toString().contains("null")) {
                                album.albumName = jData.getJSONObject("caption").getString("text");
                            } else {
                                album.albumName = "Album #" + (AlbumModel.igArray.size() + 1);
                            }

                            AlbumModel.igArray.add(album);
                        }
                    }
                }
            } catch (Exception e) {
                // Only an unreadable response or missing keys count as a parse error.
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(res);

                // The new API pages through paging.next instead of pagination.next_url, and
                // media_type is lower-cased before it is compared.
                if (jsonObject.has("paging") && jsonObject.has("data")) {
                    parseError = false;

                    JSONObject pagination = jsonObject.getJSONObject("paging");

                    if (pagination.has("next")) {
                        AppInfo.InstagramNextURL = pagination.getString("next");
                    } else {
                        AppInfo.InstagramNextURL = "";
                    }

                    JSONArray igData = jsonObject.getJSONArray("data");

                    for (int i = 0; i < igData.length(); i++) {
                        JSONObject jData = igData.getJSONObject(i);
                        String mediaType = jData.getString("media_type").toLowerCase(Locale.ROOT);

                        if (!mediaType.equals("video")) {  // Skip videos.
                            AlbumModel.Album album = new AlbumModel.Album();
                            album.uriIndex = 0;
                            album.valid = true;
                            album.albumNameUnique = jData.getString("id");
                            album.bucketID = album.albumNameUnique;
                            album.albumThumbnail = jData.getString("media_url");
                            album.albumThumbnailMini = album.albumThumbnail;
                            album.albumThumbOrientation = ExifInterface.ORIENTATION_NORMAL;
                            album.albumThumbOrientationMini = ExifInterface.ORIENTATION_NORMAL;

                            // isNull is true for a missing or null caption, and such posts get a
                            // name numbered from the list size.
                            if (jData.isNull("caption")) {
                                album.albumName = "Album #" + (AlbumModel.igArray.size() + 1);
                            } else {
                                album.albumName = jData.getString("caption");
                            }

                            // Each image post preloads itself as one 1080 x 1080 photo whose full
                            // and thumbnail URLs are the same.
                            if (mediaType.equals("image")) {
                                album.albumSize = 1;
                                album.preLoadList.add(new AlbumModel.Photo(album.albumThumbnail, album.albumThumbnail, 1080, 1080, ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_NORMAL, true));
                            } else {
                                JSONObject jChildren = jData.getJSONObject("children");
                                JSONArray jChildrenData = jChildren.getJSONArray("data");

                                // Carousel children without a media_url are skipped, so albumSize
                                // counts only the children that were added. Example: three
                                // children with one missing its URL give a size of 2.
                                for (int j = 0; j < jChildrenData.length(); j++) {
                                    JSONObject jChild = jChildrenData.getJSONObject(j);

                                    if (jChild.has("media_url")) {
                                        String mediaUrl = jChild.getString("media_url");
                                        album.preLoadList.add(new AlbumModel.Photo(mediaUrl, mediaUrl, 1080, 1080, ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_NORMAL, true));
                                    }
                                }

                                album.albumSize = album.preLoadList.size();
                            }

                            AlbumModel.igArray.add(album);
                        }
                    }
                }
            } catch (Exception e) {
                // Only an unreadable response or missing keys count as a parse error.
            }
        }

        // The alert and the log appear only when the page was unreadable and the list is empty.
        // Retry clears the token to force a new sign-in.
        if (parseError && AlbumModel.igArray.size() == 0) {
            sendErrorMail(res);

            Main.mSpinner.stop();

            new Alert("confirm")
                .setMsgId(R.string.choose_album_albumEmpty)
                .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        mAdapterT.resetIconText();
                    }
                })
                .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        AppInfo.InstagramAuthToken = "";
                        refreshInstagramAlbum();
                    }
                })
                .show();
        }
    }

    /**
     * Requests the public album list from the app server with the locale fixed to TW and no form
     * fields. The list is not cleared here; refreshPublicAlbum does that before polling.
     */
    void getPublicAlbum() {
        Map<String, String> data = new HashMap<>(0);

        Util.ajax(new Util.ajaxArgs(ServerURL.GET_PUBLIC_ALBUM + "?locale=TW", data, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String res) {
                // Parse errors are handled inside parsePublicAlbum. This branch then copies
                // whatever was parsed into albumArray.
                parsePublicAlbum(res);

                mSwipeRefreshLayout.setRefreshing(false);
                albumArray = new ArrayList<>(AlbumModel.publicArray);

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void timeout(int status) {
                showPublicAlbumError();
            }

            @Override
            public void error(int status) {
                showPublicAlbumError();
            }

            @Override
            public void onProgress(int progress) {}

            @Override
            public void complete() {
                updateFooter();
                Main.mSpinner.stop();
            }
        });
    }

    /**
     * Appends one album per entry of "albumList". Entries without "count" are skipped. A response
     * without "albumList" adds nothing and raises no error.
     */
    void parsePublicAlbum(String res) {
        try {
            JSONObject json = new JSONObject(res);

            if (json.has("albumList")) {
                JSONArray albums = json.getJSONArray("albumList");

                for (int i = 0; i < albums.length(); i++) {
                    JSONObject jo = albums.getJSONObject(i);

                    AlbumModel.Album album = new AlbumModel.Album();
                    album.uriIndex = 0;
                    album.valid = true;
                    album.albumNameUnique = jo.getString("albumId");
                    album.bucketID = album.albumNameUnique;

                    if (jo.has("count")) {
                        album.albumSize = jo.getInt("count");
                        album.albumThumbnail = jo.getString("url");
                        album.albumThumbnailMini = album.albumThumbnail;
                        album.albumThumbOrientation = ExifInterface.ORIENTATION_NORMAL;
                        album.albumThumbOrientationMini = ExifInterface.ORIENTATION_NORMAL;

                        if (jo.has("title")) {
                            album.albumName = jo.getString("title");
                        } else {
                            album.albumName = "Album #" + (AlbumModel.publicArray.size() + 1);
                        }

                        AlbumModel.publicArray.add(album);
                    }
                }
            }
        } catch (JSONException e) {
            // As with the other sources, the report and the alert appear only when no public album
            // was parsed.
            if (AlbumModel.publicArray.size() == 0) {
                sendErrorMail(res);

                Main.mSpinner.stop();

                new Alert("confirm")
                    .setMsgId(R.string.network_error_msg)
                    .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            mAdapterT.resetIconText();
                        }
                    })
                    .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            refreshPublicAlbum();
                        }
                    })
                    .show();
            }
        }
    }

    /**
     * Used for timeouts and network errors of the public list. Cancel returns to the first tab,
     * and retry clears the list and polls again.
     */
    void showPublicAlbumError() {
        new Alert("confirm")
            .setMsgId(R.string.network_error_msg)
            .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                @Override
                public void onClick() {
                    mAdapterT.resetIconText();
                }
            })
            .setRightButton(R.string.alert_retry, new Alert.AlertJListener() {
                @Override
                public void onClick() {
                    refreshPublicAlbum();
                }
            })
            .show();
    }

    /**
     * Clearing the replace id set before updateFrameList lets the -999 entries be reset, and
     * navigating with -1 returns to the page chosen in renderHeader.
     */
    void goPrev() {
        ImageModels.setReplaceIdSet(null);
        updateFrameList();

        Main.navigate(prePage, -1);
    }

    /**
     * The id comes from the row tag. Device, Facebook, Instagram and Picasa albums open the photo
     * page directly. Google Photos API and public albums first need a photo list, so this method
     * retries itself every 100 ms until the preload ends.
     */
    void goNext(final int id) {
        if (AlbumModel.setAlbum(AppInfo.albumType[albumTypeIndex], id)) {
            // The direct path is taken for every source except Google with the Photos API and
            // Public.
            if ((!AlbumModel.curAlbumType.equals("Google") || !AppInfo.useGooglePhotoApi) && !AlbumModel.curAlbumType.equals("Public")) {
                Main.navigate("ChoosePhoto", 1);
            } else {
                // The preload starts once, guarded by preLoadInProgress. Setting preLoadNum to 1
                // holds the loop until singlePreload sets it back to 0. An album whose preLoadList
                // is already filled, such as the auto-backup album, skips the fetch.
                if (AlbumModel.curAlbum.preLoadList.size() == 0 && !preLoadInProgress) {
                    preLoadInProgress = true;
                    AlbumModel.curAlbum.preLoadNum = 1;
                    singlePreload();
                }

                // While preLoadNum is above 0 the spinner stays up and goNext is scheduled again.
                // When it reaches 0 the guard is cleared so the next album can preload.
                if (AlbumModel.curAlbum.preLoadNum > 0) {
                    Main.mSpinner.start();

                    Util.setTimeout(new Util.timeoutCallback() {
                        @Override
                        public void runCallback() {
                            goNext(id);
                        }
                    }, 100);
                } else {
                    preLoadInProgress = false;
                    Main.mSpinner.stop();
                    Main.navigate("ChoosePhoto", 1);
                }
            }
        }
    }

    /**
     * Only the first frame that contains -999 is changed. Every -999 in it becomes -1, for example
     * [3, -999, 5, -999] becomes [3, -1, 5, -1].
     */
    void updateFrameList() {
        FrameModels.FrameModel theFrame = frameList.find(new FrameModels.modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModels.FrameModel item) {
                return item.contentImg.indexOf(-999) != -1;
            }
        });

        if (theFrame != null) {
            for (int i = 0; i < theFrame.contentImg.size(); i++) {
                if (theFrame.contentImg.get(i) == -999) {
                    theFrame.contentImg.set(i, -1);
                }
            }
        }
    }

    /**
     * Loads the photo list of the current album in the background and appends each non-null photo
     * to its preLoadList.
     */
    void singlePreload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Util.getImage(new Util.getImage.AsyncResponse() {
                @Override
                public void processFinish(AlbumModel.Photo[] output) {
                    if (output != null) {
                        for (int i = 0; i < output.length; i++) {
                            if (output[i] != null) {
                                AlbumModel.curAlbum.preLoadList.add(output[i]);
                            }
                        }
                    }

                    // Zero releases the polling loop in goNext, even when no photos came back.
                    AlbumModel.curAlbum.preLoadNum = 0;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.customArgs(0, AlbumModel.curAlbum.bucketID, 0, 0, true));
        } else {
            // executeOnExecutor is unavailable before Honeycomb.
            //noinspection deprecation
            new Util.getImage(new Util.getImage.AsyncResponse() {
                @Override
                public void processFinish(AlbumModel.Photo[] output) {
                    if (output != null) {
                        for (int i = 0; i < output.length; i++) {
                            if (output[i] != null) {
                                AlbumModel.curAlbum.preLoadList.add(output[i]);
                            }
                        }
                    }

                    AlbumModel.curAlbum.preLoadNum = 0;
                }
            }).execute(new Util.customArgs(0, AlbumModel.curAlbum.bucketID, 0, 0, true));
        }
    }

    @Override
    public void onBackPressed() {
        goPrev();
    }

    /**
     * Holds one source tab. setData gives the selected index the main colour in bold and every
     * other tab black and normal.
     */
    class TypeViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private PicassoView icon;
        private TextView name;

        private TypeViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            icon = itemView.findViewById(R.id.album_type_icon);
            name = itemView.findViewById(R.id.album_type_name);
        }

        private void setData(int position) {
            icon.setSource(AppInfo.albumIcon[position]);
            name.setText(AppInfo.albumName[position]);

            if (albumTypeIndex == position) {
                name.setTextColor(getResources().getColor(R.color.colorMain));
                name.setTypeface(null, Typeface.BOLD);
            } else {
                name.setTextColor(getResources().getColor(R.color.black));
                name.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Lays the sources out in one row of equal-width tabs and handles switching between them.
     */
    public class AlbumTypeAdapter extends RecyclerView.Adapter<TypeViewHolder> {
        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_type_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Each tab gets an equal share of the page width. Example: 1080 / 5 = 216 px.
            params.width = DimensionInfo.layout.pageWidth / AppInfo.albumType.length;
            params.height = albumTypeSize;
            view.setLayoutParams(params);

            PicassoView icon = view.findViewById(R.id.album_type_icon);
            icon.setSize(albumTypeIconSize,albumTypeIconSize);

            TextView name = view.findViewById(R.id.album_type_name);
            // With more than four sources, the smaller album-type font is used so the names fit.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (AppInfo.albumType.length > 4) ? DimensionInfo.font.albumTypeFont : DimensionInfo.font.naviBarFont);

            return new TypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TypeViewHolder holder, final int position) {
            holder.setData(position);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.clearAnimation();
                    view.startAnimation(AnimationModel.filterCatClick());

                    // The old index is saved before albumTypeIndex changes so both tabs can be
                    // recoloured. findViewHolderForAdapterPosition returns null for a tab with no
                    // bound view, and updateIconText skips nulls.
                    final int oldPos = albumTypeIndex;
                    albumTypeIndex = position;
                    AlbumModel.focusAlbumType = AppInfo.albumType[position];

                    updateIconText(
                        (TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(oldPos),
                        (TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(position)
                    );

                    int pos = -1;

                    switch (AppInfo.albumType[position]) {
                        case "Camera": pos = 0; break;
                        case "Google": pos = 1; break;
                        case "Facebook": pos = 2; break;
                        case "Instagram": pos = 3; break;
                        case "Public": pos = 4; break;
                    }

                    switch (pos) {
                        case 0:
                            albumArray = new ArrayList<>(AlbumModel.albumArray);

                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }

                            updateFooter();
                            break;
                        case 1:
                            // A cloud source with an empty list first requests a token and polls,
                            // and checkAuthStatus then fetches. A cached list is shown at once
                            // without a network call.
                            if (AlbumModel.picasaArray.size() == 0) {
                                AppInfo.getAuthTokenInProcess = true;
                                Util.accessPicasa();

                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.picasaArray);

                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }

                                updateFooter();
                            }
                            break;
                        case 2:
                            if (AlbumModel.fbArray.size() == 0) {
                                AppInfo.getAuthTokenInProcess = true;
                                Util.accessFB();

                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.fbArray);

                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }

                                updateFooter();
                            }
                            break;
                        case 3:
                            if (AlbumModel.igArray.size() == 0) {
                                AppInfo.getAuthTokenInProcess = true;
                                Util.accessIG();

                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.igArray);

                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }

                                updateFooter();
                            }
                            break;
                        case 4:
                            // The public source has no token step, so an empty list goes straight
                            // to polling, which fetches once no token request is pending.
                            if (AlbumModel.publicArray.size() == 0) {
                                checkAuthStatus();
                            } else {
                                albumArray = new ArrayList<>(AlbumModel.publicArray);

                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }

                                updateFooter();
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onViewRecycled(TypeViewHolder holder) {
            // Removes the click listener so a recycled view does not act for its old position.
            holder.root.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return AppInfo.albumType.length;
        }

        /**
         * Either holder may be null when its tab has no bound view, and then only the other one is
         * recoloured.
         */
        public void updateIconText(TypeViewHolder olds, TypeViewHolder news) {
            if (olds != null) {
                olds.name.setTextColor(getResources().getColor(R.color.black));
                olds.name.setTypeface(null, Typeface.NORMAL);
            }

            if (news != null) {
                news.name.setTextColor(getResources().getColor(R.color.colorMain));
                news.name.setTypeface(null, Typeface.BOLD);
            }
        }

        // Revert to Local Album.
        public void resetIconText() {
            // Recolours the highlighted tab and tab 0, then makes tab 0 current and shows the
            // shared device album list.
            updateIconText(
                (TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(albumTypeIndex),
                (TypeViewHolder) mRecyclerViewT.findViewHolderForAdapterPosition(0)
            );

            albumTypeIndex = 0;
            AlbumModel.focusAlbumType = AppInfo.albumType[0];
            albumArray = new ArrayList<>(AlbumModel.albumArray);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            updateFooter();
        }
    }

    /**
     * Holds one album row: thumbnail, name and photo count.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private PicassoView thumb;
        private TextView name;
        private TextView num;

        private ViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            thumb = itemView.findViewById(R.id.choose_album_image);
            name = itemView.findViewById(R.id.choose_album_name);
            num = itemView.findViewById(R.id.choose_album_num);
        }

        private void setData(int position) {
            String thumbUri, tUriBig;
            int tOri, tOriBig, totalNum;
            String bucketName;
            String googlePagination = "";
            String bucketID = "";

            // With chosen images present, row 0 shows them as a virtual album and every real album
            // moves down one row. Example: position 3 shows albumArray[2].
            if (imageList.size() > 0) {
                if (position == 0) {
                    ImageModels.ImageModel firstImage = imageList.get(0);

                    thumbUri = firstImage.thumbPath;
                    tOri = firstImage.thumbOrientation;
                    tUriBig = firstImage.fullPath;

                    // A chosen image from the network uses its URL as the large source and the URL
                    // plus "-" and the first filter type as the thumbnail. It is drawn with its
                    // EXIF orientation.
                    if (thumbUri.contains("http://") || thumbUri.contains("https://")) {
                        tUriBig = firstImage.URL;
                        thumbUri = tUriBig + "-" + AppInfo.filterType[0];
                        tOri = firstImage.exifOrientation;
                    }

                    tOriBig = firstImage.exifOrientation;

                    bucketName = getString(R.string.choose_album_chosenFolder);
                    totalNum = imageList.size();
                } else {
                    AlbumModel.Album album = albumArray.get(position - 1);
                    thumbUri = album.albumThumbnailMini;
                    tOri = album.albumThumbOrientationMini;
                    tUriBig = album.albumThumbnail;
                    tOriBig = album.albumThumbOrientation;
                    bucketName = album.albumName;
                    totalNum = album.albumSize;
                    googlePagination = album.googlePagination;
                    bucketID = album.albumNameUnique;
                }
            } else {
                AlbumModel.Album album = albumArray.get(position);
                thumbUri = album.albumThumbnailMini;
                tOri = album.albumThumbOrientationMini;
                tUriBig = album.albumThumbnail;
                tOriBig = album.albumThumbOrientation;
                bucketName = album.albumName;
                totalNum = album.albumSize;
                googlePagination = album.googlePagination;
                bucketID = album.albumNameUnique;
            }

            thumb.updatePicassoParam(thumbUri, tOri, tUriBig, tOriBig, "+static");
            name.setText(bucketName);

            // A size of -1, as on the auto-backup album, leaves the count blank.
            if (totalNum == -1) {
                num.setText("");
            } else {
                String indicator = "";

                // The auto-backup album gets a "+" after its count while more backup pages remain,
                // for example "50+".
                if (googlePagination != null && googlePagination.length() > 0 && bucketID.equals("AutoBackup") && bucketName.equals("Auto Backup")) {
                    indicator = "+";
                }

                num.setText(totalNum + indicator);
            }
        }
    }

    /**
     * Binds the album rows, adding the virtual chosen-images row when imageList is not empty, and
     * fetches the next cloud page when the last row is bound.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_album_item, parent, false);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = albumHeight;
            view.setLayoutParams(params);

            PicassoView thumb = view.findViewById(R.id.choose_album_image);
            thumb.setSize(albumHeight, albumHeight);

            TextView name = view.findViewById(R.id.choose_album_name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
            name.setPadding(DimensionInfo.font.footerPadding, 0, 0, 0);

            TextView num = view.findViewById(R.id.choose_album_num);
            num.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);

            FontManager.markAsIconContainer(view.findViewById(R.id.choose_album_arrow));

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(position);

            // The tag holds the index into albumArray, so with the chosen-images row present each
            // tag is one less than the position. That row's tag is -1, which is passed to goNext
            // as is.
            if (imageList.size() == 0) {
                holder.root.setTag(position);
            } else {
                holder.root.setTag(position - 1);
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored while refreshing, including while a next page loads after
                    // the last row is bound.
                    if (!mSwipeRefreshLayout.isRefreshing()) {
                        AnimationModel.backgroundTransition(view);

                        int id = (Integer) view.getTag();
                        goNext(id);
                    }
                }
            });

            // Binding the last row loads the next page for the focused source while it has paging
            // left: a Google page token, an Instagram next URL or a non-zero Facebook offset. The
            // refresh indicator shows during the load.
            if (position == getItemCount() - 1) {
                if (AlbumModel.focusAlbumType.equals("Google") && AppInfo.useGooglePhotoApi && AppInfo.GoogleNextPagination.length() > 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getGooglePhotosAlbum();
                }

                if (AlbumModel.focusAlbumType.equals("Instagram") && AppInfo.InstagramNextURL.length() > 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getIGAlbum();
                }

                if (AlbumModel.focusAlbumType.equals("Facebook") && AppInfo.FacebookAlbumNextPosition > 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getFBAlbum();
                }
            }
        }

        @Override
        public int getItemCount() {
            // Either list being null gives an empty list. Otherwise the count is albumArray's
            // size, plus one for the chosen-images row.
            if (imageList == null || albumArray == null) {
                return 0;
            } else if (imageList.size() == 0) {
                return albumArray.size();
            } else {
                return albumArray.size() + 1;
            }
        }
    }

    View mView;
    /**
     * imageList and frameList are restored by the constructor and are the same objects set as the
     * ImageModels and FrameModels instances.
     */
    ImageModels imageList;
    FrameModels frameList;
    /**
     * A copy of the static album list for the shown source, taken on each tab switch, fetch or
     * rebuild.
     */
    ArrayList<AlbumModel.Album> albumArray;
    String prePage;
    RecyclerView mRecyclerView;
    AlbumAdapter mAdapter;
    RecyclerView mRecyclerViewT;
    AlbumTypeAdapter mAdapterT;
    SwipeRefreshLayout mSwipeRefreshLayout;
    int thumbWrapperWidth;
    int albumHeight;
    /**
     * Counts Instagram polls in checkAuthStatus. A new token request is sent once it passes 5.
     */
    int getAuthCount;
    int albumTypeSize;
    int albumTypeIconSize;
    /**
     * Index into AppInfo.albumType of the highlighted tab. Refresh, polling and goNext use it,
     * while AlbumModel.curAlbumType is set only in the constructor.
     */
    int albumTypeIndex;
    /**
     * True while goNext waits for singlePreload, so repeated calls from its 100 ms loop do not
     * start another preload.
     */
    boolean preLoadInProgress;
    /**
     * Set when the constructor fails, so onCreateView restarts the app instead of rendering.
     */
    boolean restoreFailed;
    /**
     * Page token of the Google auto-backup media from the cover request. It is copied into the
     * auto-backup album on the first album page.
     */
    String googleBackupPagination;
    /**
     * Photos from the cover request, preloaded into the auto-backup album. It is null when the
     * request returned no items.
     */
    AlbumModel.Photo[] googleBackupPreload;
}
