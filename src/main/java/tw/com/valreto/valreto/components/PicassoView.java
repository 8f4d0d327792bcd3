/*
 * Loads an image into this ImageView through one Picasso instance shared by every PicassoView,
 * applying a resize, EXIF rotation and mirroring, optional rounded corners, crop or fit, and a
 * placeholder style. The attribute-set constructor reads the main and backup sources and the
 * display options. No request is made until setSize supplies a size; after that setSource,
 * updatePicassoParam and setSuperSample reload through setPicassoParam. When a local file is
 * missing, setPicassoParam overwrites the main source, type and orientation fields with the backup
 * values, so later reloads that read those fields use the backup. The shared loader's failure
 * listener invalidates an expired Google account token and shows one alert at a time.
 */
package tw.com.valreto.valreto.components;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Locale;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.valreToPage;
import tw.com.valreto.valreto.views.photo.ChoosePhoto;

public class PicassoView extends AppCompatImageView {
    private boolean         backupUsed = false;
    /**
     * mMode gives centerInside for "contain" and centerCrop for any other value; mType is the
     * string checkRotate compares with "full"; mPlaceholder names a placeholder style, optionally
     * marked with "+"; the b-prefixed fields are the fallback for a missing local file.
     */
    private String          mSource = "", mMode = "contain", mType = "full", mPlaceholder = "", bSource = "", bType = "";
    /**
     * mWidth and mHeight stay 0 until setSize, and every reload except setSuperSample waits for
     * both to be positive; the orientations hold EXIF orientation codes, where 1 is the normal
     * value.
     */
    private int             mWidth = 0, mHeight = 0, mOrientation = 1, bOrientation  = 1;
    /**
     * With mNeedCache false, requests skip Picasso's memory cache. mReload lets setSource reload
     * an unchanged source. mDownsample lets setSize shrink the requested bitmap on older SDKs.
     */
    private boolean         mNeedCache = false, mReload = true, mDownsample = false;
    /**
     * Created by the first attribute-set constructor that finds it null and reused by every later
     * view, so its failure listener serves all of them.
     */
    public static Picasso   mPicasso;
    /**
     * Passed to roundCorner, which draws on the bitmap Picasso hands to custom transformations; 0
     * leaves the corners square.
     */
    private float   mBorderRadius = 0.0f;

    /**
     * Applied by setPicassoParam when checkMirror reports a flipped EXIF orientation; checkRotate
     * supplies the matching rotation.
     */
    public static Transformation mirror = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            Matrix matrix = new Matrix();
            // An x-scale of -1 mirrors left to right; createBitmap moves the mapped result back to
            // the origin, so the output keeps the source's size.
            matrix.preScale(-1.0f, 1.0f);
            Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
            bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            // Picasso requires a transformation that returns a new bitmap to recycle the one it
            // was given.
            source.recycle();

            return bmp;
        }

        @Override
        public String key() {
            // The key becomes part of Picasso's cache key, which keeps mirrored and unmirrored
            // results of the same request apart.
            return "mirrorX";
        }
    };

    public PicassoView(Context context) {
        super(context);
    }

    /**
     * Builds the shared Picasso instance if none exists yet, then reads the XML attributes into
     * the fields, filling defaults for absent ones.
     */
    public PicassoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (mPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            // A failed load counts as an expired token only when the URL is http or https,
            // contains AppInfo.GooglePhotoDomain, AppInfo.useGooglePhotoApi is set, and the
            // exception message contains any entry of AppInfo.GooglePhotoExpiredCode.
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                    Util.updateLog(uri.toString() + " " + exception);
                    String sourceTmp = uri.toString();
                    if (sourceTmp != null && (sourceTmp.contains("https://") || sourceTmp.contains("http://")) && sourceTmp.contains(AppInfo.GooglePhotoDomain) && AppInfo.useGooglePhotoApi) {
                        boolean tokenExpired = false;
                        String  msg = exception.getMessage();
                        for (int i = 0; i < AppInfo.GooglePhotoExpiredCode.length; i++) {
                            if (msg != null && msg.contains(AppInfo.GooglePhotoExpiredCode[i])) {
                                tokenExpired = true;
                                break;
                            }
                        }
                        // tokenExpirationShown stops several failing views from each raising an
                        // alert; it is set before the alert and cleared by the alert's OK button.
                        if (tokenExpired && !AppInfo.tokenExpirationShown) {
                            AccountManager am = AccountManager.get(Main.mContext);
                            // The stored token is invalidated for the "com.google" account type
                            // and blanked locally, so a new one has to be obtained.
                            am.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                            AppInfo.tokenExpirationShown = true;
                            AppInfo.GoogleAuthToken = "";
                            Util.updateLog("Google Photo Album expired");
                            Main.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The message is alert_token_expired formatted with
                                    // AlbumModel.curAlbumType.
                                    new Alert("alert")
                                        .setMsg(String.format(Locale.US, Main.mContext.getString(R.string.alert_token_expired), AlbumModel.curAlbumType))
                                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                // After requesting a token refresh, the ChoosePhoto
                                                // fragment is popped when it is the current page; in
                                                // every other case, including a null navigator, the
                                                // app navigates to ChooseAlbum.
                                                AppInfo.refreshAuthToken = true;
                                                AppInfo.tokenExpirationShown = false;
                                                if (Main.mNavigator != null && Main.curPage.equals("ChoosePhoto")) {
                                                    valreToPage mFragment = (valreToPage) Main.mNavigator.findFragmentByTag(Main.curPage);
                                                    if (mFragment instanceof ChoosePhoto)
                                                        ((ChoosePhoto) mFragment).goPop();
                                                }
                                                else
                                                    Main.navigate("ChooseAlbum", -1);
                                            }
                                        })
                                        .show();
                                }
                            });
                        }
                    }
                }
            });
            mPicasso = builder.build();
        }

        // Defaults: source "", mode "cover" (centerCrop), type "full", orientation 1, placeholder
        // "", no memory cache, radius 0, reload on, no downsampling.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PicassoView, 0, 0);
        mSource = a.getString(R.styleable.PicassoView_source);
        if (mSource == null)
            mSource = "";
        mMode = a.getString(R.styleable.PicassoView_mode);
        if (mMode == null)
            mMode = "cover";
        mType = a.getString(R.styleable.PicassoView_type);
        if (mType == null)
            mType = "full";
        mOrientation = a.getInteger(R.styleable.PicassoView_orientation, 1);
        mPlaceholder = a.getString(R.styleable.PicassoView_placeholder);
        if (mPlaceholder == null)
            mPlaceholder = "";
        mNeedCache = a.getBoolean(R.styleable.PicassoView_needCache, false);
        mBorderRadius = a.getFloat(R.styleable.PicassoView_cornerRadius, 0);
        mReload = a.getBoolean(R.styleable.PicassoView_reload, true);

        // down sample for image size
        mDownsample = a.getBoolean(R.styleable.PicassoView_down_sample, false);

        // Each backup attribute falls back to its main value; -1 marks an absent backupOrientation
        // because it is not an EXIF orientation code.
        bSource = a.getString(R.styleable.PicassoView_backupSource);
        if (bSource == null)
            bSource = mSource;
        bType = a.getString(R.styleable.PicassoView_backupType);
        if (bType == null)
            bType = mType;
        bOrientation = a.getInteger(R.styleable.PicassoView_backupOrientation, -1);
        if (bOrientation == -1)
            bOrientation = mOrientation;
        a.recycle();
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Replaces the sources, orientations and placeholder and reloads at once if a size is known;
     * mode, type, cache and radius keep their current values.
     */
    public void updatePicassoParam(String newSource, int newOrientation, String newBSource, int newBOrientation, String newPlaceholder) {
        backupUsed = false;
        mSource = newSource;
        mOrientation = newOrientation;
        bSource = newBSource;
        bOrientation = newBOrientation;
        mPlaceholder = newPlaceholder;
        if (mWidth > 0 && mHeight > 0)
            setPicassoParam(mWidth, mHeight, mSource, mMode, mType, mOrientation, mPlaceholder, mNeedCache, mBorderRadius);
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    /**
     * With downsampling on and DeviceInfo.sdkVersion below AppInfo.subsampleSDK, the requested
     * size is divided by the display density and rounded, e.g. 600 x 300 at density 3.0 loads a
     * 200 x 100 bitmap, while the layout below still gets 600 x 300.
     */
    public void setSize(int width, int height) {
        mWidth = ((mDownsample && (DeviceInfo.sdkVersion < AppInfo.subsampleSDK))) ? Math.round(width/DeviceInfo.displayDensity) : width;
        mHeight = ((mDownsample && (DeviceInfo.sdkVersion < AppInfo.subsampleSDK))) ? Math.round(height/DeviceInfo.displayDensity) : height;

        // safe size
        ViewGroup.LayoutParams lp = getLayoutParams();
        // getLayoutParams must return non-null here, so the view needs a parent or assigned params
        // before setSize.
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);

        // With an empty source nothing is requested; a later setSource or updatePicassoParam
        // starts the load.
        if (mSource.length() > 0)
            setPicassoParam(mWidth, mHeight, mSource, mMode, mType, mOrientation, mPlaceholder, mNeedCache, mBorderRadius);
    }

    public void setSuperSample(float ratio) {
        // Requests the stored size times ratio, e.g. 200 x 100 with ratio 2.0 gives 400 x 200; the
        // "noPlaceholderForced" value shows no placeholder and leaves Picasso's fade on.
        setPicassoParam((int)(mWidth * ratio), (int)(mHeight * ratio), mSource, mMode, mType, mOrientation, "noPlaceholderForced", mNeedCache, mBorderRadius);
    }

    public void setSource(String s) {
        // An unchanged source reloads only while mReload is set, and no load happens before
        // setSize gives a size.
        if (!mSource.equals(s) || mReload) {
            mSource = s;
            if (mWidth > 0 && mHeight > 0)
                setPicassoParam(mWidth, mHeight, mSource, mMode, mType, mOrientation, mPlaceholder, mNeedCache, mBorderRadius);
        }
    }

    public void setCache(boolean cache) {
        mNeedCache = cache;
    }

    /**
     * type is the fit mode and rotateType the string checkRotate tests; every caller in this class
     * passes mSource as sourcePath.
     */
    void setPicassoParam(int iWidth, int iHeight, String sourcePath, String type, String rotateType, int orientation, String placeholder, boolean needCache, float borderRadius) {
        String  imgPath = sourcePath;
        boolean  fade = false, local = true;
        float   rotate = checkRotate(orientation, rotateType);
        boolean  mirror = checkMirror(orientation);

        if (!sourcePath.contains("http://") && !sourcePath.contains("https://")) {
            imgPath = "file://"+sourcePath;
            File    imgFile = new File(mSource);
            if (!imgPath.contains("android_asset") && !imgFile.exists()) {
                mSource = bSource;
                rotateType = mType = bType;
                orientation = mOrientation = bOrientation;

                imgPath = mSource;

                rotate = checkRotate(orientation, rotateType);
                mirror = checkMirror(orientation);

                if (imgPath != null && (!imgPath.contains("http://") && !imgPath.contains("https://"))) {
                    imgPath = "file://" + imgPath;
                }
            }
        }
        else
            local = false;

        imgPath = Util.removeGooglePhotoTag(imgPath);

        // A failed load shows brokenimage, and the shared listener still runs.
        RequestCreator rq = mPicasso
            .load(imgPath)
            .resize(iWidth, iHeight)
            .rotate(rotate)
            .error(R.drawable.brokenimage);
        // Custom transformations run in the order added, so corners are rounded after the mirror
        // flip.
        if (mirror)
            rq.transform(PicassoView.mirror);
        if (borderRadius > 0)
            rq.transform(new roundCorner(borderRadius));
        if (type.equals("contain"))
            rq.centerInside();
        else
            rq.centerCrop();

        // A "+" anywhere marks fade off and is removed before matching, e.g. "static+" becomes
        // "static" with noFade.
        fade = placeholder.contains("+");
        placeholder = placeholder.replace("+", "");
        // remote images use the animated placeholder unless forced off or light gray
        if (!local && !placeholder.equals("noPlaceholderForced") && !placeholder.equals("lightGray"))
            placeholder = "dynamic";
        // Names without a case, including "" and "noPlaceholderForced", reach default, which shows
        // no placeholder and sets fade.
        switch (placeholder) {
            case "noPlaceholder":
                rq.noPlaceholder();
                break;
            case "static":
                rq.placeholder(R.drawable.emptyphoto).noFade();
                break;
            case "dynamic":
                rq.placeholder(R.drawable.spinner_animation).noFade();
                break;
            case "lightGray":
                rq.placeholder(R.color.lightGray).noFade();
                break;
            default:
                rq.noPlaceholder();
                fade = true;
                break;
        }

        // Net effect: fading stays on for "noPlaceholderForced" and for a local "noPlaceholder"
        // without "+"; every other style ends with noFade.
        if (fade && !placeholder.equals("noPlaceholderForced"))
            rq.noFade();

        if (!needCache)
            rq.skipMemoryCache();

        rq.into(this);
    }

    /**
     * True for the four EXIF codes that include a flip: FLIP_HORIZONTAL (2), FLIP_VERTICAL (4),
     * TRANSPOSE (5) and TRANSVERSE (7).
     */
    public static boolean checkMirror(int o) {
        return o == ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
            o == ExifInterface.ORIENTATION_TRANSPOSE ||
            o == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
            o == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * Pure rotations 6, 3 and 8 give 90, 180 and -90 degrees unless type is "full", which gives 0;
     * the flip-plus-rotation codes 5, 4 and 7 always give 90, 180 and -90 and leave the flip to
     * checkMirror. E.g. (6, "full") gives 0 and (6, any other type) gives 90; codes 1, 2 and
     * unknown values give 0.
     */
    public static float checkRotate(int sOrientation, String type) {
        switch (sOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return type.equals("full") && sOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 0.0f : 90.0f;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return type.equals("full") && sOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 0.0f : 180.0f;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return type.equals("full") && sOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 0.0f : -90.0f;
            default:
                return 0.0f;
        }
    }

    public static class roundCorner implements Transformation {
        private float fRadius;

        public roundCorner(float radius) {
            fRadius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // The output has the source's size and config; only the rounded rectangle is painted,
            // so pixels outside the corners stay unpainted.
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            // The clamped shader maps source pixels one to one onto the output, so drawRoundRect
            // copies the image clipped to rounded corners.
            BitmapShader shader = new BitmapShader(
                source,
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            RectF rect = new RectF(0.0f, 0.0f, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rect, fRadius, fRadius, paint);

            source.recycle();
            return output;
        }

        @Override
        public String key() {
            // The key includes the radius, e.g. "circle12.0", so each radius is cached separately.
            return "circle" + fRadius;
        }
    }
}
