package tw.com.valreto.valreto.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;
import tw.com.valreto.valreto.views.photo.ChoosePhoto;

public class Util {

    /**
     * Result of resizeImage: size and path of the resized JPEG and whether it was encoded
     * successfully; a failed run returns 0, 0, "" and false.
     */
    public static class resizeOutParams {
        public int width;
        public int height;
        public String URL;
        public boolean valid;

        public resizeOutParams(int w, int h, String n, boolean v) {
            this.width = w;
            this.height = h;
            this.URL = n;
            this.valid = v;
        }
    }

    // Downloads a remote source when needed, then writes a resized copy and a thumbnail into the image DB
    public static resizeOutParams resizeImage(final String sourcefile, final int orientation, boolean keep_filter_source, final View view) {
        // Starts as the source path and is replaced by the local file when the source is
        // downloaded.
        String imageFileName = sourcefile;
        System.gc();

        final String AppPath = AppInfo.appPath;
        final String productName = ProductInfo.curProduct.productName;
        final int thumbIQ = AppInfo.thumbIQ;
        int QI = AppInfo.sizeMax;
        final int thumbQI = AppInfo.sizeMaxThumb;
        // note1 uses its own size limit for the resized copy.
        if (productName.equals("note1")) {
            QI = AppInfo.sizeMaxNote;
        }
        final int retry = AppInfo.retryNum;

        Bitmap bitmap = null;
        FileOutputStream os, os_t;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inDither = false;
        try {
            // The field is looked up by reflection; where the platform lacks it the exception is
            // logged and decoding goes on without it.
            options.getClass().getField("inNativeAlloc").setBoolean(options, true);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e2) {
            e2.printStackTrace();
        }

        resizeOutParams ori = null;
        try {
            boolean bIsImageComplete = true;
            boolean bIsResizedImageComplete = false;
            boolean bIsThumbImageComplete = false;

            if (sourcefile.contains("http://") || sourcefile.contains("https://")) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String downloadMessage = String.format(Locale.US, Main.mContext.getString(R.string.alert_downloading), 0);
                        AppInfo.downloadToast = Util.showToast(view, downloadMessage, 0);
                    }
                });

                try {
                    String check = removeGooglePhotoTag(sourcefile);
                    String tempPath;
                    String tempFolder = AppPath + "/" + productName + "-" + "imageDB";
                    File myDir = new File(tempFolder);
                    if (sourcefile.contains(AppInfo.GooglePhotoTagS)) {
                        if (sourcefile.contains(AppInfo.GooglePhotoTagE)) {
                            // The name is the text between the last Google Photo start tag and the
                            // last "|".
                            int pidx2 = sourcefile.lastIndexOf("|");
                            tempPath = "netimgpfx" + sourcefile.substring(sourcefile.lastIndexOf(AppInfo.GooglePhotoTagS) + AppInfo.GooglePhotoTagS.length(), pidx2);
                        } else {
                            // Last path segment with any query string dropped: ".../b.jpg?s=1"
                            // becomes "netimgpfxb.jpg".
                            tempPath = "netimgpfx" + sourcefile.substring(sourcefile.lastIndexOf("/") + 1, sourcefile.length());
                            if (tempPath.contains("?")) {
                                tempPath = tempPath.substring(0, tempPath.indexOf("?"));
                            }
                        }
                    } else {
                        tempPath = "netimgpfx" + sourcefile.substring(sourcefile.lastIndexOf("/") + 1, sourcefile.length());
                        if (tempPath.contains("?")) {
                            tempPath = tempPath.substring(0, tempPath.indexOf("?"));
                        }
                    }
                    boolean isJPG = false;
                    // The format is judged by name only; a name without .jpg or .jpeg skips the
                    // intact check after download.
                    if (tempPath.contains(".jpg")) {
                        isJPG = true;
                    } else if (tempPath.contains(".jpeg")) {
                        isJPG = true;
                    }
                    boolean success = true;
                    if (!myDir.exists()) {
                        success = myDir.mkdirs();
                    }
                    if (success) {
                        URL u;
                        if (check.contains(AppInfo.InstagramHeader)) {
                            // probe whether the full-size image is available
                            URL originalURL = new URL(check.replace(AppInfo.InstagramStandardHeader, AppInfo.InstagramFullHeader).replace(AppInfo.InstagramStandardHeaderPfx, AppInfo.InstagramFullHeaderPfx));
                            HttpURLConnection connection = (HttpURLConnection) originalURL.openConnection();
                            try {
                                // Redirects are not followed, so a redirected full-size address
                                // counts as unavailable; any error also falls back to the standard
                                // address.
                                connection.setInstanceFollowRedirects(false);
                                connection.setRequestMethod("HEAD");
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    u = originalURL;
                                } else {
                                    u = new URL(check);
                                }
                            } catch (Exception e) {
                                u = new URL(check);
                            } finally {
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }
                        } else {
                            u = new URL(check);
                        }
                        HttpURLConnection c = (HttpURLConnection) (u.openConnection());
                        long total = 0;

                        try {
                            int contentSize;
                            c.setDoInput(true);
                            c.connect();
                            contentSize = c.getContentLength();
                            // The cached download carries the reported Content-Length, which is -1
                            // when the server sends none.
                            String filePath = AppPath + "/"
                                    + productName + "-" + "imageDB" + "/"
                                    + tempPath + "-" + contentSize;
                            File mypath = new File(filePath);
                            InputStream inputStream = c.getInputStream();
                            try {
                                mypath.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            FileOutputStream fos = new FileOutputStream(mypath);
                            byte[] buffer = new byte[1024 * 10]; // 10k buffer
                            int bufferLength = 0;

                            while ((bufferLength = inputStream.read(buffer)) != -1) {
                                total += bufferLength;
                                final int fileSize = contentSize;
                                final long finalTotal = total;
                                Main.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress is shown only with a known size, which also
                                        // avoids dividing by zero; 512000 of 2048000 bytes shows
                                        // 25.
                                        if (fileSize > 0 && AppInfo.downloadToast != null) {
                                            String str_old = ((TextView) AppInfo.downloadToast.getView().findViewById(R.id.snackbar_text)).getText().toString();
                                            String str_new = String.format(Locale.US, Main.mContext.getString(R.string.alert_downloading), (int) (finalTotal * 100 / fileSize));
                                            // The toast text changes only when the percentage
                                            // moves, not on every 10k chunk.
                                            if (!str_old.equals(str_new)) {
                                                AppInfo.downloadToast.setText(String.format(Locale.US, Main.mContext.getString(R.string.alert_downloading), (int) (finalTotal * 100 / fileSize)));
                                                // A toast that has already closed is replaced by a
                                                // new one carrying the current percentage.
                                                if (!AppInfo.downloadToast.getView().isShown()) {
                                                    AppInfo.downloadToast = null;
                                                    AppInfo.downloadToast = Util.showToast(view, str_new, 0);
                                                }
                                            }
                                        }
                                    }
                                });
                                fos.write(buffer, 0, bufferLength);
                            }
                            inputStream.close();
                            fos.close();
                            imageFileName = AppPath + "/" + productName + "-" + "imageDB" + "/" + tempPath + "-" + contentSize;
                            if (isJPG && !checkJPGIntact(imageFileName)) {
                                bIsImageComplete = false;
                                updateLog("Corrupt JPG in source image(Cloud)");
                            }
                            // a downloaded source always keeps an "-ori" copy
                            keep_filter_source = true;
                        } finally {
                            if (c != null) {
                                c.disconnect();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Runs after every progress update queued by the loop, so no later update touches
                // the finished toast.
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppInfo.downloadToast = null;
                    }
                });
            }

            int oW, oH;
            long oFS;
            FileInputStream originIS;

            if ((imageFileName.contains(".jpg") || imageFileName.contains(".jpeg")) && !checkJPGIntact(imageFileName)) {
                bIsImageComplete = false;
                updateLog("Corrupt JPG in source image(" + imageFileName + ")");
            }

            File originFile = new File(imageFileName);
            oFS = originFile.length();

            originIS = new FileInputStream(originFile);

            FileDescriptor originFD = originIS.getFD();

            String tempPath = imageFileName
                    .substring(imageFileName.lastIndexOf("/"));

            String tempFileName = tempPath.substring(tempPath
                    .lastIndexOf("/") + 1);

            int sampleSize = 1;
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(originFD, null, options);
            oW = options.outWidth;
            oH = options.outHeight;
            int baseOS;
            // The longest side, capped at twice the shortest, drives the scale; 4000 x 1000 gives
            // 2000, so the long side of such an image ends near twice QI.
            baseOS = oW > oH ? oW : oH;
            baseOS = baseOS < (oW < oH ? oW
                    : oH) * 2 ? baseOS : (oW < oH ? oW : oH) * 2;

            int sizeRestriction;

            if (DeviceInfo.sdkVersion < AppInfo.subsampleSDK) {
                sizeRestriction = AppInfo.subsampleLimit[0];
            } else {
                sizeRestriction = AppInfo.subsampleLimit[1];
            }
            // Only sources above the SDK-dependent limit are subsampled; halving while at least
            // QI, with baseOS 4000 and QI 1000 the sample size becomes 4.
            if (baseOS > sizeRestriction) {
                int temp = baseOS / 2;
                while (temp >= QI) {
                    sampleSize = sampleSize * 2;
                    temp /= 2;
                }
            }
            // Raising baseOS to QI keeps the scale at most 1, so sources smaller than QI are not
            // enlarged.
            baseOS = QI > baseOS ? QI : baseOS;
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            // The scale after subsampling is QI * sampleSize / baseOS; with baseOS 2000, QI 1000
            // and sample size 2 it is 1, so the subsampled 1000-pixel side stays at QI.
            options.inScaled = true;
            options.inDensity = baseOS;
            options.inTargetDensity = QI * options.inSampleSize;
            bitmap = null;
            boolean passCheck = false;
            String localPath = "";

            int retryCount = 0;
            // Each failed decode costs one attempt; when all attempts fail,
            // bIsResizedImageComplete stays false and the call returns an invalid result.
            while (retryCount < retry) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(originFD, null, options);
                } catch (Exception e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    updateLog(errors.toString());
                    bitmap = null;
                }

                if (bitmap == null) {
                    retryCount++;
                } else {
                    localPath = AppPath + "/"
                            + productName + "-" + "imageDB";
                    File mypath = new File(localPath);
                    // The resized file is named after the source's last segment and byte length;
                    // img.jpg of 345678 bytes becomes img.jpg-345678.
                    localPath += "/" + tempFileName + "-" + originFile.length();
                    File photo = new File(localPath);
                    // later attempts name their output after this file's length
                    originFile = photo;
                    boolean success = true;
                    if (!mypath.exists()) {
                        success = mypath.mkdirs();
                    }
                    if (!success) {
                        // counts as attempted; the result stays null once the retries run out
                        bIsResizedImageComplete = true;
                        retryCount++;
                    } else {

                        // With keep_filter_source the source file is copied beside the resized one
                        // under the -ori suffix.
                        if (keep_filter_source) {
                            String copy = localPath + "-ori";
                            copyFile(imageFileName, copy);
                            if ((copy.contains(".jpg") || copy.contains(".jpeg")) && !checkJPGIntact(copy)) {
                                bIsImageComplete = false;
                                updateLog("Corrupt JPG in copy image(" + copy + ")");
                            }
                        }
                        if (photo.exists()) {
                            photo.delete();
                        }
                        try {
                            photo.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        os = new FileOutputStream(photo);
                        // The result is read as status (1 on success), width and height.
                        int[] result = LibJPEG.compress(bitmap, thumbIQ, os);
                        boolean ok = (result[0] == 1);
                        int w = result[1], h = result[2];

                        if (!ok) {
                            System.gc();
                            // createBitmap rejects zero or negative sizes, so a failed encode with
                            // no usable size falls back to a 2 x 2 blank image.
                            if (w <= 0) w = 2;
                            if (h <= 0) h = 2;
                            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            os = new FileOutputStream(photo);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, thumbIQ, os);
                        }
                        // Fewer encoded bytes per pixel than the threshold marks the result as
                        // nearly empty; 30000 bytes at 1000 x 750 is 0.04.
                        passCheck = !((float) (photo.length()) / w / h <= AppInfo.emptyBytePerPixelResized);
                        if (!passCheck) {
                            updateLog("Resized Image: " + photo.length() + ", res: " + w + " x " + h);
                        }
                        // Parsed as ((orientation - 1) >> 2) == 1, so only orientations 5 to 8
                        // swap the reported width and height; for 6, (6 - 1) >> 2 is 1, for 4 it
                        // is 0.
                        if (orientation - 1 >> 2 == 1) {
                            int buffer = w;
                            w = h;
                            h = buffer;
                        }

                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        os.close();
                        os = null;
                        System.gc();
                        if (!checkJPGIntact(localPath)) {
                            bIsImageComplete = false;
                            updateLog("Corrupt JPG in resized image(" + localPath + ")");
                        }

                        ori = new resizeOutParams(w, h, localPath, ok == true);
                        if (!passCheck) {
                            // On the ChoosePhoto page, an original with no more than
                            // emptyBytePerPixel bytes per pixel makes the sparse result
                            // acceptable.
                            if (Main.mNavigator != null && Main.curPage.equals("ChoosePhoto") && ((valreToPage) Main.mNavigator.findFragmentByTag(Main.curPage)) instanceof ChoosePhoto) {
                                updateLog("Original Image: " + oFS + ", res: " + oW + " x " + oH);
                                passCheck = (float) (oFS) / oW / oH <= AppInfo.emptyBytePerPixel;
                            }
                            // A negative width tells the caller the output failed the empty check;
                            // valid reflects only the encoder status.
                            if (!passCheck)
                                ori.width = -ori.width;
                        }
                        bIsResizedImageComplete = true;
                        break;
                    }
                }
            }
            for (int i = 0; i < 1; i++) {
                retryCount = 0;
                if (oW < oH)
                    baseOS = oW;
                else
                    baseOS = oH;
                sampleSize = 1;
                // The thumbnail is sized from the shorter side, without the cap or size limit of
                // the resized copy; shorter side 3000 and thumbQI 300 give sample size 8 and a
                // 300-pixel side.
                int temp = baseOS / 2;
                while (temp >= thumbQI) {
                    sampleSize = sampleSize * 2;
                    temp /= 2;
                }
                baseOS = thumbQI > baseOS ? thumbQI : baseOS;
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                options.inScaled = true;
                options.inDensity = baseOS;
                options.inTargetDensity = thumbQI * options.inSampleSize;
                bitmap = null;
                while (retryCount < retry) {
                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(originFD, null, options);
                    } catch (Exception e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        updateLog(errors.toString());
                        bitmap = null;
                    }
                    if (bitmap != null) {
                        // Set as soon as a decode succeeds, even if the folder cannot be created
                        // afterwards.
                        bIsThumbImageComplete = true;
                        String text_path = AppPath + "/"
                                + productName + "-" + "imageDB";
                        File dest_path = new File(text_path);

                        // The thumbnail is named after the resized file plus the first filterType
                        // suffix, the only one this single-pass loop writes.
                        text_path = localPath + "-" + AppInfo.filterType[i];
                        File text = new File(text_path);

                        boolean success = true;
                        if (!dest_path.exists()) {
                            success = dest_path.mkdirs();
                        }
                        if (success) {

                            if (text.exists()) {
                                text.delete();
                            }
                            try {
                                text.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            os_t = new FileOutputStream(text);
                            int[] result = LibJPEG.compress(bitmap, thumbIQ, os_t);
                            boolean ok = (result[0] == 1);
                            int w = result[1], h = result[2];
                            if (!ok) {
                                System.gc();
                                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                os_t = new FileOutputStream(text);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, thumbIQ, os_t);
                            }
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                            os_t.close();
                            os_t = null;
                            System.gc();

                            break;

                        }
                    }
                    retryCount++;
                }
            }

            originIS.close();

            // Any corrupt JPG or unfinished step discards ori and reports an empty, invalid
            // result.
            if (!bIsImageComplete || !bIsResizedImageComplete || !bIsThumbImageComplete) {
                System.gc();
                return new resizeOutParams(0, 0, "", false);
            } else {
                return ori;
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            System.gc();
            return new resizeOutParams(0, 0, "", false);
        } catch (IOException e1) {
            e1.printStackTrace();
            System.gc();
            return new resizeOutParams(0, 0, "", false);
        }
    }

}
