package tw.com.valreto.valreto.libs;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.ServerURL;

/**
 * Util holds the background task that loads one page of photos, and the argument type passed to
 * it.
 */
public class Util {

    /**
     * Arguments for one getImage run. uriIndex picks the content URI, and bucketID names the
     * album: a MediaStore bucket, a remote album id or an Instagram media id, depending on the
     * album type. position is the start offset and updateNum is the page size.
     */
    public static class customArgs {
        int uriIndex;
        String bucketID;
        int position;
        int updateNum;
        /**
         * Stays false with the four-argument constructor, so the Photos Library branch of getImage
         * then returns null. Only the five-argument form can turn it on.
         */
        boolean googlePhotoRecursive = false;

        public customArgs(int uriIndex, String bucketID, int position, int updateNum) {
            this.uriIndex = uriIndex;
            this.bucketID = bucketID;
            this.position = position;
            this.updateNum = updateNum;
        }

        public customArgs(int uriIndex, String bucketID, int position, int updateNum, boolean googlePhotoRecursive) {
            this.uriIndex = uriIndex;
            this.bucketID =bucketID;
            this.position = position;
            this.updateNum = updateNum;
            this.googlePhotoRecursive = googlePhotoRecursive;
        }
    }

    /**
     * Loads one page of photos for the source named by AlbumModel.curAlbumType, reading only
     * params[0]. It returns null when nothing was read, when the connection can't be opened, or
     * when the response isn't 200. The array is sized before parsing, so slots that never get
     * filled stay null. Callers have to accept both null results and null entries.
     */
    public static class getImage extends AsyncTask<customArgs, Void, AlbumModel.Photo[]> {

        @Override
        protected AlbumModel.Photo[] doInBackground(customArgs... params) {
            try {
                AlbumModel.Photo[] bms = null;

                String[] projection = {
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.WIDTH,
                        MediaStore.Images.ImageColumns.HEIGHT
                };
                Uri[] uris = {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                };
                // One Options object serves every row. With inJustDecodeBounds set,
                // decodeFileDescriptor only fills outWidth and outHeight and allocates no pixels.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                //This decode gets the image dimensions, not the image itself
                options.inJustDecodeBounds = true;

                // The shared static context is used from the worker thread for every content
                // resolver call.
                Context context = Main.mContext;
                String bucketID = params[0].bucketID;
                int uriIndex = params[0].uriIndex;
                int position = params[0].position;
                int updateNum = params[0].updateNum;
                // The URI array has one element, so 0 is the only valid uriIndex.
                Uri uri = uris[uriIndex];
                Cursor cursor;

                switch (AlbumModel.curAlbumType) {
                    case "Camera":
                        // A null bucketID also means a null selection, so every image in every
                        // bucket is listed, newest first.
                        if (bucketID == null) {
                            cursor = context.getContentResolver().query(uri, projection, bucketID, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                        } else {
                            // bucketID goes into the selection text as it is, with no selection
                            // arguments.
                            cursor = context.getContentResolver().query(
                                    uri,
                                    projection,
                                    MediaStore.Images.Media.BUCKET_ID + " = " + bucketID,
                                    null,
                                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                            );
                        }

                        if (cursor != null) {
                            String imageUrl = "";
                            String thumbnail = "";
                            int width = 0;
                            int height = 0;

                            // If position is at or past the end, the cursor sits after the last
                            // row and the loop below does not run.
                            cursor.moveToPosition(position);
                            int count = 0;
                            // num is the rows left after position, capped at updateNum. With 250
                            // rows, position 200 and updateNum 100, num is 50. With position 300,
                            // num would be -50 and is raised to 0, so bms stays null.
                            int num = cursor.getCount()-position;
                            if (num > updateNum) {
                                num = updateNum;
                            }
                            if (num < 0) {
                                num = 0;
                            }
                            if (num > 0) {
                                bms = new AlbumModel.Photo[num];
                            }
                            // count cannot pass num, because both the rows left and updateNum
                            // bound this loop.
                            while (!cursor.isAfterLast() && count < updateNum && num > 0) {
                                imageUrl = cursor.getString(1);
                                width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                                // MediaStore can report 0 for either dimension. The file header is
                                // read instead. If that fails, width stays 0 and the Photo's last
                                // argument (width > 0) is false.
                                if (width == 0 || height == 0) {
                                    try {
                                        File imageFile = new File(imageUrl);
                                        FileInputStream fis = new FileInputStream(imageFile);
                                        BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                                        width = options.outWidth;
                                        height = options.outHeight;
                                        fis.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The mini thumbnail is looked up by the image _ID in column 0. If
                                // there is none, thumbnail is an empty string, which triggers the
                                // fallback further down.
                                Cursor thumbnailCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                                        context.getContentResolver(),
                                        cursor.getLong(0),
                                        MediaStore.Images.Thumbnails.MINI_KIND,
                                        null
                                );
                                if (thumbnailCursor != null) {
                                    if (thumbnailCursor.getCount()>0) {
                                        thumbnailCursor.moveToFirst();
                                        thumbnail = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                                    } else {
                                        thumbnail = "";
                                    }
                                    thumbnailCursor.close();
                                } else {
                                    thumbnail = "";
                                }
                                //check photo rotation
                                int exifRotation;
                                try {
                                    // && binds tighter than ||. ExifInterface is used when
                                    // noMetaReader is set, or when the lower-cased path contains
                                    // neither ".jpg" nor ".jpeg". Other paths go through
                                    // metadata-extractor. The test is contains, not endsWith, so
                                    // any path with ".jpg" anywhere in it takes the reader path.
                                    if (AppInfo.noMetaReader || !imageUrl.toLowerCase().contains(".jpg") && !imageUrl.toLowerCase().contains(".jpeg")) {
                                        ExifInterface exif = new ExifInterface(imageUrl);
                                        exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    } else {
                                        //image using metadata-reader
                                        File imageFile = new File(imageUrl);
                                        // Stays 0 when there is no IFD0 directory or no
                                        // orientation tag. The range check below turns 0 into
                                        // ORIENTATION_NORMAL.
                                        exifRotation = 0;
                                        try {
                                            ExifIFD0Directory exifDir = ImageMetadataReader.readMetadata(imageFile)
                                                    .getFirstDirectoryOfType(ExifIFD0Directory.class);
                                            if (exifDir != null) {
                                                try {
                                                    exifRotation = exifDir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                                } catch (MetadataException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (ImageProcessingException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            //fall back to ExifInterface when metadata-reader fails
                                            ExifInterface exif = new ExifInterface(imageUrl);
                                            exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        }
                                    }
                                } catch (IOException e) {
                                    // An IOException keeps the path and dimensions and only resets
                                    // the orientation.
                                    e.printStackTrace();
                                    exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                } catch (Exception e) {
                                    //unreadable image: keep an empty entry
                                    thumbnail = "";
                                    imageUrl = "";
                                    exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                    width = 0;
                                    height = 0;
                                }
                                // EXIF orientation values run from 1 to 8. 0 or anything from 9 up
                                // is treated as normal.
                                if (exifRotation == 0 || exifRotation >= 9) {
                                    exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                }
                                //check thumbnail rotation
                                int thumbnailRotation;
                                // The thumbnail is always non-null here: it is either a path from
                                // MediaStore or "".
                                if (thumbnail.length()==0) {
                                    //no thumbnail: use the image itself
                                    thumbnail = imageUrl;
                                    // When the image stands in for its own thumbnail, only the
                                    // mirrored orientations (2, 4, 5, 7) carry over. The plain
                                    // rotations 1, 3, 6 and 8 become normal.
                                    if (exifRotation == 2 || exifRotation == 4 || exifRotation == 5 || exifRotation == 7) {
                                        thumbnailRotation = exifRotation;
                                    } else {
                                        thumbnailRotation = ExifInterface.ORIENTATION_NORMAL;
                                    }
                                } else {
                                    try {
                                        ExifInterface exif = new ExifInterface(thumbnail);
                                        thumbnailRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        // The same rule applies to a real thumbnail file: a plain
                                        // rotation collapses to normal and a mirrored value is
                                        // kept.
                                        if (thumbnailRotation == 1 || thumbnailRotation == 3 || thumbnailRotation == 6 || thumbnailRotation == 8) {
                                            thumbnailRotation = ExifInterface.ORIENTATION_NORMAL;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        thumbnailRotation = ExifInterface.ORIENTATION_NORMAL;
                                    }
                                }
                                // A thumbnail orientation outside 1..8 takes the image's
                                // orientation instead.
                                if (thumbnailRotation==0 || thumbnailRotation>=9) {
                                    thumbnailRotation = exifRotation;
                                }

                                AlbumModel.Photo img = new AlbumModel.Photo(
                                        imageUrl,
                                        thumbnail,
                                        width,
                                        height,
                                        exifRotation,
                                        thumbnailRotation,
                                        width > 0
                                );
                                bms[count] = img;

                                count++;
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }
                        break;
                    case "Google":
                        if (!AppInfo.useGooglePhotoApi) {
                            // The feed's start-index is 1-based, so position 0 requests
                            // start-index=1. %s is filled with bucketID as the album id.
                            final String FEED_URL = "https://picasaweb.google.com/data/feed/api/user/default/albumid/%s";
                            HttpURLConnection connection;
                            try {
                                connection = (HttpURLConnection) new URL(String.format(
                                        FEED_URL
                                                + "?kind=photo&"
                                                + "imgmax=d&"
                                                + "thumbsize=144c&"
                                                + "start-index=" + (position + 1) + "&"
                                                + "max-results=" + updateNum + "&"
                                                + "deprecation-extension=true",
                                        bucketID
                                )).openConnection();
                            } catch (Exception e) {
                                return bms;
                            }
                            try {
                                connection.setRequestProperty("GData-Version", "3");
                                // The token is captured before the request. The equals check after
                                // a 401 or 403 then acts only if no one has replaced the global
                                // token in the meantime.
                                String token = AppInfo.GoogleAuthToken;
                                connection.setRequestProperty("Authorization", "OAuth " + token);
                                connection.setConnectTimeout(AppInfo.normalTimeout);
                                int respCode = connection.getResponseCode();
                                if (200 != respCode) {
                                    // A 401 or 403 invalidates the token and shows the alert at
                                    // most once. This is skipped while a token fetch is in
                                    // progress, when the token has changed, or when the alert is
                                    // already up. tokenExpirationShown is set before the alert is
                                    // posted, so other tasks that hit the same error add no second
                                    // alert.
                                    if ((respCode == 401 || respCode == 403)
                                            && !AppInfo.getAuthTokenInProcess && token.equals(AppInfo.GoogleAuthToken) && !AppInfo.tokenExpirationShown) {
                                        AccountManager am = AccountManager.get(Main.mContext);
                                        am.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                        AppInfo.tokenExpirationShown = true;
                                        AppInfo.GoogleAuthToken = "";
                                        Main.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Alert("alert")
                                                        .setMsg(String.format(
                                                                Locale.US,
                                                                Main.mContext.getString(R.string.alert_token_expired),
                                                                AlbumModel.curAlbumType
                                                        ))
                                                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                            @Override
                                                            public void onClick() {
                                                                // Pressing OK clears the flag and sends the user to
                                                                // album selection, with refreshAuthToken set so a
                                                                // new token gets fetched.
                                                                AppInfo.refreshAuthToken = true;
                                                                AppInfo.tokenExpirationShown = false;
                                                                Main.navigate("ChooseAlbum", -1);
                                                            }
                                                        })
                                                        .show();
                                            }
                                        });
                                    }
                                    // Any non-200 code returns here, and bms is still null at this
                                    // point.
                                    return bms;
                                }
                                InputStream in = connection.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                StringBuilder sb = new StringBuilder();
                                try {
                                    String line = null;
                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line).append("\n");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String feedString = sb.toString();
                                //retrieve how many results in this album
                                int findTotalResultsS = feedString.indexOf("<openSearch:totalResults>");
                                int findTotalResultsE = feedString.indexOf("</openSearch:totalResults>", findTotalResultsS + 1);
                                String totalResults = feedString.substring(findTotalResultsS + 25, findTotalResultsE);
                                int httpTotalResults = Integer.parseInt(totalResults);
                                // totalResults counts the whole album, not this page, so it is
                                // capped by updateNum.
                                int num = httpTotalResults;
                                if (num > updateNum) {
                                    num = updateNum;
                                }
                                if (num < 0) {
                                    num = 0;
                                }
                                if (num > 0) {
                                    bms = new AlbumModel.Photo[num];
                                }
                                int count = 0;
                                // The offsets 20, 8, 7 and 22 are the lengths of "<media:content
                                // url='", "height='", "width='" and "<media:thumbnail url='".
                                // Parsing depends on the attributes appearing in the order url,
                                // height, width, type. Each search starts just past the previous
                                // match.
                                int findUrlS = feedString.indexOf("<media:content url='", findTotalResultsE + 1);
                                while (findUrlS != -1 && num > 0) {
                                    int findUrlE = feedString.indexOf("' height=", findUrlS + 1);
                                    String downloadUrl = feedString.substring(findUrlS + 20, findUrlE);
                                    int findHeightS = feedString.indexOf("height='", findUrlE + 1);
                                    int findHeightE = feedString.indexOf("' width=", findHeightS + 1);
                                    int height = Integer.parseInt(feedString.substring(findHeightS + 8, findHeightE));
                                    int findWidthS = feedString.indexOf("width='", findHeightE + 1);
                                    int findWidthE = feedString.indexOf("' type=", findWidthS + 1);
                                    int width = Integer.parseInt(feedString.substring(findWidthS + 7, findWidthE));
                                    int findThumbS = feedString.indexOf("<media:thumbnail url='", findWidthE + 1);
                                    int findThumbE = feedString.indexOf("' height=", findThumbS + 1);
                                    String thumbUrl = feedString.substring(findThumbS + 22, findThumbE);
                                    // This feed carries no orientation, so both rotations are
                                    // normal (1).
                                    int rotation = 1;
                                    AlbumModel.Photo img = new AlbumModel.Photo(
                                            downloadUrl,
                                            thumbUrl,
                                            width,
                                            height,
                                            rotation,
                                            rotation,
                                            width > 0
                                    );
                                    bms[count] = img;
                                    findUrlS = feedString.indexOf("<media:content url='", findThumbE + 1);
                                    count++;
                                }
                                // An empty page is reported as null, the same as no results.
                                if (count == 0) {
                                    bms = null;
                                }
                            } catch (Exception e) {
                                //keep the photos read before the failure
                            } finally {
                                if (connection != null) {
                                    try {
                                        connection.disconnect();
                                    } catch (Exception e) {
                                        return bms;
                                    }
                                }
                            }
                        } else {
                            boolean googlePhotoRecursive = params[0].googlePhotoRecursive;
                            if (googlePhotoRecursive) {
                                HttpURLConnection connection;
                                //the Auto Backup album is listed through mediaItems, other albums through mediaItems:search
                                boolean isAutoBackup = false;
                                try {
                                    // The list endpoint is used only when the bucketID and the
                                    // album name both match. Any other album goes through search.
                                    if (bucketID.equals("AutoBackup") && AlbumModel.curAlbum.albumName.equals("Auto Backup")) {
                                        isAutoBackup = true;
                                    }
                                    String nextPageToken = "";
                                    // googlePagination carries the page token from the previous
                                    // call. An empty value means the first page.
                                    if (AlbumModel.curAlbum.googlePagination.length() > 0) {
                                        nextPageToken = "&pageToken=" + AlbumModel.curAlbum.googlePagination;
                                    }
                                    String urlString = isAutoBackup?
                                            "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100" + nextPageToken :
                                            "https://photoslibrary.googleapis.com/v1/mediaItems:search";
                                    connection = (HttpURLConnection) new URL(urlString).openConnection();
                                } catch (Exception e) {
                                    return bms;
                                }
                                try {
                                    String token = AppInfo.GoogleAuthToken;
                                    connection.setRequestProperty("Authorization", "Bearer " + token);
                                    // Only the search call is a POST with a JSON body. The Auto
                                    // Backup call stays a GET and gets no connect timeout.
                                    if (!isAutoBackup) {
                                        connection.setConnectTimeout(AppInfo.normalTimeout);
                                        connection.setDoInput(true);
                                        connection.setDoOutput(true);
                                        connection.setUseCaches(false);
                                        // Chunk length 0 selects the default chunk size, so the
                                        // body is streamed without a Content-Length.
                                        connection.setChunkedStreamingMode(0);
                                        connection.setRequestMethod("POST");
                                        connection.setRequestProperty("Connection", "Keep-Alive");
                                        connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                        connection.setRequestProperty("Accept", "application/json");
                                    }
                                    DataOutputStream os = null;
                                    if (!isAutoBackup) {
                                        // The body has to be written before getResponseCode,
                                        // because that call sends the request.
                                        os = new DataOutputStream(connection.getOutputStream());

                                        // Java を JSON に変換
                                        JSONObject jsonObj = new JSONObject();
                                        jsonObj.put("albumId", bucketID);
                                        jsonObj.put("pageSize", 100);
                                        // On the first page the token is sent as an empty string.
                                        jsonObj.put("pageToken", AlbumModel.curAlbum.googlePagination);
                                        String jsonStr = jsonObj.toString();

                                        os.write(jsonStr.getBytes(Charset.forName("utf-8")));
                                    }
                                    int respCode = connection.getResponseCode();
                                    if (200 != respCode) {
                                        if ((respCode == 401 || respCode == 403)
                                                && !AppInfo.getAuthTokenInProcess && token.equals(AppInfo.GoogleAuthToken) && !AppInfo.tokenExpirationShown) {
                                            AccountManager am = AccountManager.get(Main.mContext);
                                            am.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                            AppInfo.tokenExpirationShown = true;
                                            AppInfo.GoogleAuthToken = "";
                                            Main.mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new Alert("alert")
                                                            .setMsg(String.format(
                                                                    Locale.US,
                                                                    Main.mContext.getString(R.string.alert_token_expired),
                                                                    AlbumModel.curAlbumType
                                                            ))
                                                            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                                @Override
                                                                public void onClick() {
                                                                    AppInfo.refreshAuthToken = true;
                                                                    AppInfo.tokenExpirationShown = false;
                                                                    Main.navigate("ChooseAlbum", -1);
                                                                }
                                                            })
                                                            .show();
                                                }
                                            });
                                        }
                                        // os is null for Auto Backup, so it is only touched on the
                                        // search path.
                                        if (!isAutoBackup) {
                                            os.flush();
                                            os.close();
                                        }
                                        return bms;
                                    }
                                    InputStream in = connection.getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                    StringBuilder sb = new StringBuilder();
                                    try {
                                        String line = null;
                                        while ((line = reader.readLine()) != null) {
                                            sb.append(line).append("\n");
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            in.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String feedString = sb.toString();
                                    //retrieve all photo urls in this album
                                    JSONObject json = new JSONObject(feedString);
                                    // A response without mediaItems throws here, and the catch
                                    // leaves bms null.
                                    JSONArray items = json.getJSONArray("mediaItems");
                                    int num = items.length();
                                    if (num > 0) {
                                        bms = new AlbumModel.Photo[num];
                                    }
                                    int i;
                                    JSONObject item;
                                    JSONObject mediaMetadata;
                                    int count = 0;
                                    String downloadUrl;
                                    String thumbUrl;
                                    int height;
                                    int width;
                                    int rotation;
                                    for (i = 0; i < num; i++) {
                                        item = items.getJSONObject(i);
                                        mediaMetadata = item.getJSONObject("mediaMetadata");
                                        //width and height come from mediaMetadata
                                        downloadUrl = item.getString("baseUrl") + "=d" + AppInfo.GooglePhotoTagS + item.getString("filename") + "|" + item.getString("mimeType") + AppInfo.GooglePhotoTagE;
                                        thumbUrl = item.getString("baseUrl") + AppInfo.GoogleThumbnailSize;
                                        // Missing dimensions become 0. A width of 0 makes the
                                        // Photo's last argument false.
                                        height = mediaMetadata.has("height") ? mediaMetadata.getInt("height") : 0;
                                        width = mediaMetadata.has("width") ? mediaMetadata.getInt("width") : 0;
                                        //set default rotation value
                                        rotation = 1;
                                        AlbumModel.Photo img = new AlbumModel.Photo(
                                                downloadUrl,
                                                thumbUrl,
                                                width,
                                                height,
                                                rotation,
                                                rotation,
                                                width > 0
                                        );
                                        bms[count] = img;
                                        count++;
                                    }
                                    if (count == 0) {
                                        bms = null;
                                    }
                                    // The token only advances after every item has parsed. A
                                    // failure above leaves the old token, so the same page is
                                    // requested again.
                                    if (json.has("nextPageToken")) {
                                        // save nextPageToken for next time use
                                        AlbumModel.curAlbum.googlePagination = json.getString("nextPageToken");
                                    } else {
                                        // clean up old token if new token missing
                                        AlbumModel.curAlbum.googlePagination = "";
                                    }
                                    if (!isAutoBackup) {
                                        os.flush();
                                        os.close();
                                    }
                                } catch (Exception e) {
                                    //keep the photos read before the failure
                                } finally {
                                    if (connection != null) {
                                        try {
                                            connection.disconnect();
                                        } catch (Exception e) {
                                            return bms;
                                        }
                                    }
                                }
                            } else {
                                // Without googlePhotoRecursive no request is made.
                                bms = null;
                            }
                        }
                        break;
                    case "Facebook":
                        // Facebook albums always yield null.
                        bms = null;
                        break;
                    case "Instagram":
                        // Here bucketID is a single media id, not an album id.
                        if (!AppInfo.InstagramNewApi) {
                            HttpURLConnection connection;
                            try {
                                String urlString;
                                if (!AppInfo.InstagramNewApi)
                                    urlString = "https://api.instagram.com/v1/media/" + bucketID + "?access_token=" + AppInfo.InstagramAuthToken;
                                else
                                    urlString = "https://graph.instagram.com/" + bucketID + "?fields=media_type,media_url,children.media_url&access_token=" + AppInfo.InstagramAuthToken;
                                connection = (HttpURLConnection) new URL(urlString).openConnection();
                            } catch (Exception e) {
                                return bms;
                            }
                            try {
                                connection.setConnectTimeout(AppInfo.normalTimeout);
                                int respCode = connection.getResponseCode();
                                if (200 != respCode) {
                                    // A non-200 response here returns null without an alert.
                                    return bms;
                                }
                                InputStream in = connection.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                StringBuilder sb = new StringBuilder();
                                try {
                                    String line = null;
                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line).append("\n");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String feedString = sb.toString();
                                JSONObject jObject = new JSONObject(feedString);
                                JSONObject jsonObject = jObject;
                                boolean tokenError = false;
                                String type = "";
                                if (!AppInfo.InstagramNewApi) {
                                    // A body without meta returns null. A meta code other than 200
                                    // is handled as an expired token.
                                    if (!jObject.has("meta")) {
                                        return bms;
                                    }
                                    JSONObject objMeta = jObject.getJSONObject("meta");
                                    int code = objMeta.getInt("code");
                                    if (code == 200) {
                                        jsonObject = jObject.getJSONObject("data");
                                        type = jsonObject.getString("type");
                                    } else {
                                        tokenError = true;
                                    }
                                } else {
                                    if (jObject.has("error")) {
                                        tokenError = true;
                                    } else {
                                        type = jsonObject.getString("media_type").toLowerCase();
                                    }
                                }
                                if (tokenError) {
                                    // The Instagram token is only cleared. Unlike the Google
                                    // branches, nothing is invalidated through AccountManager.
                                    if (!AppInfo.tokenExpirationShown) {
                                        AppInfo.tokenExpirationShown = true;
                                        AppInfo.InstagramAuthToken = "";
                                        Main.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Alert("alert")
                                                        .setMsg(String.format(
                                                                Locale.US,
                                                                Main.mContext.getString(R.string.alert_token_expired),
                                                                AlbumModel.curAlbumType
                                                        ))
                                                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                            @Override
                                                            public void onClick() {
                                                                AppInfo.refreshAuthToken = true;
                                                                AppInfo.tokenExpirationShown = false;
                                                                Main.navigate("ChooseAlbum", -1);
                                                            }
                                                        })
                                                        .show();
                                            }
                                        });
                                    }
                                    return bms;
                                }
                                //a single image gives one photo, otherwise at most three
                                int num = 3;
                                // A single image yields one photo and anything else at most three.
                                // updateNum is lowered to match: with updateNum 100, a carousel
                                // allocates 3 slots.
                                if (type.equals("image")) {
                                    num = 1;
                                }
                                if (num <= updateNum) {
                                    updateNum = num;
                                }
                                if (updateNum < 0) {
                                    updateNum = 0;
                                }
                                if (updateNum > 0) {
                                    bms = new AlbumModel.Photo[updateNum];
                                }
                                if (!AppInfo.InstagramNewApi) {
                                    if (type.equals("image")) {
                                        JSONObject picUrl = jsonObject.getJSONObject("images").getJSONObject("standard_resolution");
                                        JSONObject picUrlThumbnail = jsonObject.getJSONObject("images").getJSONObject("thumbnail");
                                        String imageUrl = picUrl.getString("url");
                                        int height = picUrl.getInt("height");
                                        int width = picUrl.getInt("width");
                                        // The image is scaled so its longer side equals
                                        // AppInfo.InstagramSize, keeping the aspect ratio with
                                        // integer division. With 1080x1350 and a size of 640, temp
                                        // is 1350 and the result is 512x640. Forcing temp to 1
                                        // avoids division by zero.
                                        int temp = (width > height) ? width : height;
                                        if (temp <= 0) {
                                            temp = 1;
                                        }
                                        width = width * AppInfo.InstagramSize / temp;
                                        height = height * AppInfo.InstagramSize / temp;
                                        String thumbnail = picUrlThumbnail.getString("url");
                                        int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                        AlbumModel.Photo img = new AlbumModel.Photo(
                                                imageUrl,
                                                thumbnail,
                                                width,
                                                height,
                                                exifRotation,
                                                exifRotation,
                                                width > 0
                                        );
                                        bms[0] = img;
                                        num = 1;
                                    } else {
                                        JSONArray edges = jsonObject.getJSONArray("carousel_media");
                                        int count = 0;
                                        // position is an offset into carousel_media, so the
                                        // carousel is read from that child onward.
                                        for (int j = position; j < edges.length(); j++) {
                                            JSONObject node = edges.getJSONObject(j);
                                            JSONObject nodeUrl = node.getJSONObject("images").getJSONObject("standard_resolution");
                                            JSONObject nodeUrlThumbnail = node.getJSONObject("images").getJSONObject("thumbnail");
                                            String imageUrl = nodeUrl.getString("url");
                                            int height = nodeUrl.getInt("height");
                                            int width = nodeUrl.getInt("width");
                                            int temp = (width > height) ? width : height;
                                            if (temp <= 0) {
                                                temp = 1;
                                            }
                                            width = width * AppInfo.InstagramSize / temp;
                                            height = height * AppInfo.InstagramSize / temp;
                                            String thumbnail = nodeUrlThumbnail.getString("url");
                                            int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                            AlbumModel.Photo img = new AlbumModel.Photo(
                                                    imageUrl,
                                                    thumbnail,
                                                    width,
                                                    height,
                                                    exifRotation,
                                                    exifRotation,
                                                    width > 0
                                            );
                                            bms[count] = img;
                                            count++;
                                        }
                                        // num is reset to the number of children actually read, so
                                        // an empty carousel returns null.
                                        num = count;
                                    }
                                    if (num == 0) {
                                        bms = null;
                                    }
                                } else {
                                    if (type.equals("image")) {
                                        String imageUrl = jsonObject.getString("media_url");
                                        String thumbnail = jsonObject.getString("media_url");
                                        int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                        AlbumModel.Photo img = new AlbumModel.Photo(
                                                imageUrl,
                                                thumbnail,
                                                1080,
                                                1080,
                                                exifRotation,
                                                exifRotation,
                                                true
                                        );
                                        bms[0] = img;
                                    } else {
                                        JSONArray childrenArray = jsonObject.getJSONObject("children").getJSONArray("data");
                                        int count = 0;
                                        for (int j = position; j < childrenArray.length(); j++) {
                                            JSONObject children = childrenArray.getJSONObject(j);
                                            if (children.has("media_url")) {
                                                String imageUrl = children.getString("media_url");
                                                String thumbnail = children.getString("media_url");
                                                int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                                AlbumModel.Photo img = new AlbumModel.Photo(
                                                        imageUrl,
                                                        thumbnail,
                                                        1080,
                                                        1080,
                                                        exifRotation,
                                                        exifRotation,
                                                        true
                                                );
                                                bms[count] = img;
                                                count++;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                //keep the photos read before the failure
                            } finally {
                                if (connection != null) {
                                    try {
                                        connection.disconnect();
                                    } catch (Exception e) {
                                        return bms;
                                    }
                                }
                            }
                        }
                        break;
                    case "Public":
                        // Public albums reuse googlePagination as their page cursor. The first
                        // page is sent as "0".
                        String nextPageToken = "";
                        if (AlbumModel.curAlbum.googlePagination.length() == 0) {
                            nextPageToken = "0";
                        } else {
                            nextPageToken = AlbumModel.curAlbum.googlePagination;
                        }
                        HttpURLConnection connection;
                        try {
                            connection = (HttpURLConnection) new URL(
                                    ServerURL.GET_PUBLIC_PHOTO
                                            + "?auth=0"
                                            + "&albumId=" + bucketID
                                            + "&pageSt=" + nextPageToken
                                            + "&pageNum=100"
                                            + "&locale=TW"
                            ).openConnection();
                        } catch (Exception e) {
                            return bms;
                        }
                        try {
                            connection.setConnectTimeout(AppInfo.normalTimeout);
                            int respCode = connection.getResponseCode();
                            InputStream in;
                            if (200 == respCode) {
                                in = connection.getInputStream();
                            } else {
                                //show error alert if data not return normally
                                Main.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Alert("alert")
                                                .setMsgId(R.string.network_error_msg)
                                                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                    @Override
                                                    public void onClick() {
                                                        AppInfo.refreshAuthToken = true;
                                                        AppInfo.tokenExpirationShown = false;
                                                        Main.navigate("ChooseAlbum", -1);
                                                    }
                                                })
                                                .show();
                                    }
                                });
                                return bms;
                            }
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder sb = new StringBuilder();
                            try {
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line).append("\n");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            String feedString = sb.toString();
                            //retrieve all photo urls in this album
                            JSONObject json = new JSONObject(feedString);
                            // Without mediaItems, bms stays null and the saved page token is left
                            // unchanged.
                            if (json.has("mediaItems")) {
                                JSONArray items = json.getJSONArray("mediaItems");
                                int num = items.length();
                                if (num > 0) {
                                    bms = new AlbumModel.Photo[num];
                                }
                                int i;
                                JSONObject item;
                                int count = 0;
                                String downloadUrl;
                                String thumbUrl;
                                int height;
                                int width;
                                int rotation;
                                for (i = 0; i < num; i++) {
                                    item = items.getJSONObject(i);
                                    downloadUrl = item.getString("baseUrl");
                                    thumbUrl = item.getString("thumbUrl");
                                    //width and height info come from response
                                    height = item.getInt("height");
                                    width = item.getInt("width");
                                    //set default rotation value
                                    rotation = ExifInterface.ORIENTATION_NORMAL;
                                    AlbumModel.Photo img = new AlbumModel.Photo(
                                            downloadUrl,
                                            thumbUrl,
                                            width,
                                            height,
                                            rotation,
                                            rotation,
                                            width > 0
                                    );
                                    if (item.has("title")) {
                                        img.title = item.getString("title");
                                    }
                                    if (item.has("subtitle")) {
                                        img.subtitle = item.getString("subtitle");
                                    }
                                    // Marks the photo as coming from a public album, along with
                                    // the optional title and subtitle set above.
                                    img.isPublic = true;
                                    bms[count] = img;
                                    count++;
                                }
                                if (count == 0) {
                                    bms = null;
                                }
                                if (json.has("nextPageToken")) {
                                    // save nextPageToken for next time use
                                    AlbumModel.curAlbum.googlePagination = json.getString("nextPageToken");
                                } else {
                                    // clean up old token if new token missing
                                    AlbumModel.curAlbum.googlePagination = "";
                                }
                            }
                        } catch (Exception e) {
                            //keep the photos read before the failure
                        } finally {
                            if (connection != null) {
                                try {
                                    connection.disconnect();
                                } catch (Exception e) {
                                    return bms;
                                }
                            }
                        }
                        break;
                }
                return bms;
            } catch (Throwable thrown) {
                // Every Throwable from the body, checked or not, goes through rethrow$.
                throw rethrow$(thrown);
            }
        }

    }

}
