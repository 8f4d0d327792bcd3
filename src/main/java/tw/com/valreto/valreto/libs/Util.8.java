package tw.com.valreto.valreto.libs;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;

public class Util {

    /**
     * Arguments for a photo query. googlePhotoRecursive stays false unless the five-argument
     * constructor sets it.
     */
    public static class customArgs {
        boolean googlePhotoRecursive = false;
        int uriIndex;
        String bucketID;
        int position;
        int updateNum;
        public customArgs(int uriIndex,String bucketID,int position, int updateNum) {
            this.uriIndex = uriIndex; this.bucketID = bucketID; this.position = position; this.updateNum = updateNum;
        }
        public customArgs(int uriIndex,String bucketID,int position, int updateNum, boolean recur) {
            this.uriIndex = uriIndex; this.bucketID = bucketID; this.position = position; this.updateNum = updateNum; this.googlePhotoRecursive = recur;
        }
    }

    public static class getImage extends AsyncTask<customArgs,Void,AlbumModel.Photo[]> {
        public interface AsyncResponse {
            void processFinish(AlbumModel.Photo[] output);
        }

        /**
         * This must be set before the task finishes, because onPostExecute calls it without a null
         * check.
         */
        public getImage.AsyncResponse delegate=null;

        @Override
        protected void onPostExecute(AlbumModel.Photo[] output) {
            delegate.processFinish(output);
        }
    }

    /**
     * Builds the album list off the UI thread and hands it to the delegate on completion.
     */
    public static class getAlbum extends AsyncTask<Void,Void,ArrayList<AlbumModel.Album>> {
        public interface AsyncResponse {
            void processFinish(ArrayList<AlbumModel.Album> output);
        }
        public getAlbum.AsyncResponse delegate=null;
        /**
         * The delegate receives the list in onPostExecute, so it must not be null.
         */
        public getAlbum(getAlbum.AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ArrayList<AlbumModel.Album> doInBackground(Void... params) {
            String[] mediaColumnsAlbum = new String[]{
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    , MediaStore.Images.Media.BUCKET_ID
            };
            String[] mediaColumnsDetail = new String[] {
                    MediaStore.Images.Media._ID
                    , MediaStore.Images.Media.DATA
                    , MediaStore.Images.Media.WIDTH
                    , MediaStore.Images.Media.HEIGHT
            };
            Uri[] mediaReqIDs = new Uri[] {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            };
            ArrayList<AlbumModel.Album> alAlbumTemp = new ArrayList<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this set, decoding only fills outWidth and outHeight and allocates no pixels.
            // The same options object is reused for every file.
            options.inJustDecodeBounds = true;

            String strAlbumUniqueName = "";
            String strPath = "";
            String strPathMini = "";
            int nOrientation = 0;
            int nOrientationMini = 0;
            for(int i=0;i<mediaReqIDs.length;i++) {
                Uri mediaReqID = mediaReqIDs[i];
                // The "distinct" parameter asks for one row per bucket name and ID pair, ordered
                // by display name.
                Cursor cursorAlbumTemp = Main.mContext.getContentResolver().query(
                        mediaReqID.buildUpon().appendQueryParameter("distinct","true").build()
                        , mediaColumnsAlbum
                        , null
                        , null
                        , MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                );
                if(cursorAlbumTemp==null) continue;
                // The first pass builds the all-photos album without advancing this cursor, so the
                // first bucket row is read again as its own album. Three buckets therefore give
                // four albums.
                cursorAlbumTemp.moveToFirst();
                // the first entry is the "all photos" album, then one per bucket
                boolean isFirstAlbum = true;
                while (!cursorAlbumTemp.isAfterLast()) {
                    AlbumModel.Album tempAlbumVO = new AlbumModel.Album();
                    Cursor cursorDetail;
                    String strAlbumName;
                    String strAlbumID = null;
                    if (isFirstAlbum) {
                        cursorDetail = Main.mContext.getContentResolver().query(
                                mediaReqID
                                , mediaColumnsDetail
                                , null
                                , null
                                , MediaStore.Images.Media.DATE_ADDED + " DESC"
                        );
                        strAlbumName = "\u6240\u6709\u7167\u7247";
                    } else {
                        strAlbumName = cursorAlbumTemp.getString(cursorAlbumTemp
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        strAlbumID = cursorAlbumTemp.getString(cursorAlbumTemp
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        cursorDetail = Main.mContext.getContentResolver().query(
                                mediaReqID
                                , mediaColumnsDetail
                                , MediaStore.Images.Media.BUCKET_ID + " = " + strAlbumID
                                , null
                                , MediaStore.Images.Media.DATE_ADDED + " DESC"
                        );
                    }
                    if (cursorDetail != null) {
                        cursorDetail.moveToFirst();
                        int nWidth = 0;
                        long nThumbnailID = 0;
                        // take the newest image that has a usable width as the cover
                        while (nWidth==0&&!cursorDetail.isAfterLast()) {
                            strPath = cursorDetail.getString(cursorDetail
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                            if(strPath!=null) {
                                int nLastSeparator = strPath.lastIndexOf("/");
                                // This is the parent directory of the image, so "/a/b/c.jpg" gives
                                // "/a/b". A path with no slash is kept whole.
                                strAlbumUniqueName =  (nLastSeparator<0) ? strPath : strPath.substring(0, nLastSeparator);
                                nWidth = cursorDetail.getInt(cursorDetail.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                int nHeight = cursorDetail.getInt(cursorDetail.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                                // size missing in the media store: decode the bounds from the file
                                if(nWidth==0||nHeight==0) {
                                    try{
                                        File f = new File(strPath);
                                        FileInputStream fis = new FileInputStream(f);
                                        BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                                        nWidth = options.outWidth;
                                        nHeight = options.outHeight;
                                        fis.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // look up the mini thumbnail path
                                nThumbnailID = cursorDetail.getLong(0);
                                Cursor cursorGetThumbMini = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                                        Main.mContext.getContentResolver()
                                        , nThumbnailID
                                        , MediaStore.Images.Thumbnails.MINI_KIND
                                        , null
                                );
                                if (cursorGetThumbMini != null) {
                                    if (cursorGetThumbMini.getCount() > 0) {
                                        cursorGetThumbMini.moveToFirst();
                                        strPathMini = cursorGetThumbMini.getString(cursorGetThumbMini
                                                .getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                                    }else
                                        strPathMini = "";
                                    cursorGetThumbMini.close();
                                }
                                else
                                    strPathMini = "";

                                nOrientation = 1;
                                try {
                                    // ExifInterface is used when noMetaReader is set or the path
                                    // contains neither ".jpg" nor ".jpeg" in any case. Otherwise
                                    // the metadata reader is used.
                                    if(AppInfo.noMetaReader||!(strPath.toLowerCase().contains(".jpg")||strPath.toLowerCase().contains(".jpeg")))
                                        nOrientation = new ExifInterface(strPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                    else {
                                        File file = new File(strPath);
                                        try {
                                            Metadata metadata = ImageMetadataReader.readMetadata(file);
                                            ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                            if (exif != null)
                                                try {
                                                    nOrientation = exif.getInt(0x0112);
                                                } catch (MetadataException ex) {
                                                    ex.printStackTrace();
                                                    // Reader failures yield 0, which the range check
                                                    // below turns into 1.
                                                    nOrientation = 0;
                                                }
                                            else
                                                nOrientation = 0;
                                        } catch (ImageProcessingException ex) {
                                            ex.printStackTrace();
                                            nOrientation = 0;
                                        } catch (Exception e){
                                            // Any other reader failure falls back to
                                            // ExifInterface, defaulting to 1.
                                            nOrientation = new ExifInterface(strPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                        }
                                    }

                                } catch (IOException ex) {ex.printStackTrace(); nOrientation = 1;} catch (Exception e){strPathMini = ""; strPath = ""; nWidth = 0;}
                                // Only 1 through 8 are accepted. 0 or 9 and above become 1.
                                if(nOrientation==0||nOrientation>=9) nOrientation = 1;

                                // With no mini thumbnail the full image stands in. The mirrored
                                // EXIF orientations (2, 4, 5, 7) are kept, and rotation-only ones
                                // are reset to 1.
                                if(strPathMini.length()==0) {
                                    if(nOrientation==2||nOrientation==4||nOrientation==5||nOrientation==7) { strPathMini = strPath; nOrientationMini = nOrientation;}
                                    else { strPathMini = strPath; nOrientationMini = 1;}
                                } else {
                                    try {
                                        nOrientationMini = new ExifInterface(strPathMini).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                        // For a real mini thumbnail the rotation-only values
                                        // become 1, and only the mirrored values survive.
                                        if(nOrientationMini==1||nOrientationMini==3||nOrientationMini==6||nOrientationMini==8)
                                            nOrientationMini = 1;
                                    } catch (IOException ex) {ex.printStackTrace(); nOrientationMini = 1;}
                                }
                                // An out-of-range thumbnail orientation falls back to the full
                                // image's.
                                if(nOrientationMini==0||nOrientationMini>=9) nOrientationMini = nOrientation;
                            }
                            cursorDetail.moveToNext();
                        }
                        // uriIndex is the position in mediaReqIDs. bucketID stays null for the
                        // all-photos album.
                        tempAlbumVO.uriIndex = i;
                        tempAlbumVO.bucketID = strAlbumID;
                        tempAlbumVO.albumSize = cursorDetail.getCount();
                        tempAlbumVO.albumName = strAlbumName;
                        tempAlbumVO.albumNameUnique = strAlbumUniqueName;
                        tempAlbumVO.albumThumbnail = strPath;
                        tempAlbumVO.albumThumbOrientation = nOrientation;
                        tempAlbumVO.albumThumbnailMini = strPathMini;
                        tempAlbumVO.albumThumbOrientationMini = nOrientationMini;
                        // An album is valid only if a cover with positive width was found.
                        tempAlbumVO.valid = nWidth>0;
                        alAlbumTemp.add(tempAlbumVO);
                        cursorDetail.close();

                        // The cursor advances only after a bucket album. This is what makes the
                        // first row be used twice.
                        if (isFirstAlbum)
                            isFirstAlbum = false;
                        else
                            cursorAlbumTemp.moveToNext();
                    }
                }
                cursorAlbumTemp.close();
            }
            return alAlbumTemp;
        }
        @Override
        protected void onPostExecute(ArrayList<AlbumModel.Album> output) {
            delegate.processFinish(output);
        }
    }

}
