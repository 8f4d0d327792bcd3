package tw.com.valreto.valreto.views.photo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    /**
     * Holds the decoded layers of the preview. The loaders overwrite a layer field without
     * recycling its old bitmap, so call the matching free method before reloading a layer.
     */
    public class CanvasView extends View{
        private Bitmap outlineBitmap;
        private Bitmap imageBitmap;
        private Bitmap borderBitmap;
        private Bitmap addOnBitmap;
        private Bitmap canvasBitmap;
        private Bitmap previewBitmap;
        private Bitmap bufferBitmap;

        private Bitmap rotateBitmap;
        private AssetManager assetManager;
        private BitmapFactory.Options fullDecode;
        private BitmapFactory.Options outlineDecode;

        /**
         * Recycles the bitmap and clears the field. Calling it again, or when the field is null,
         * does nothing. Every free method below follows this pattern.
         */
        void freeCanvasBitmap(){
            if(canvasBitmap!=null&&!canvasBitmap.isRecycled()){
                canvasBitmap.recycle();
                canvasBitmap=null;
            }
        }
        void freePreviewBitmap(){
            if(previewBitmap!=null&&!previewBitmap.isRecycled()){
                previewBitmap.recycle();
                previewBitmap=null;
            }
        }
        void freeBufferBitmap(){
            if(bufferBitmap!=null&&!bufferBitmap.isRecycled()){
                bufferBitmap.recycle();
                bufferBitmap=null;
            }
        }
        void freeBorderBitmap(){
            if(borderBitmap!=null&&!borderBitmap.isRecycled()){
                borderBitmap.recycle();
                borderBitmap=null;
            }
        }
        void freeAddOnBitmap(){
            if(addOnBitmap!=null&&!addOnBitmap.isRecycled()){
                addOnBitmap.recycle();
                addOnBitmap=null;
            }
        }
        void freeImageBitmap(){
            if(imageBitmap!=null&&!imageBitmap.isRecycled()){
                imageBitmap.recycle();
                imageBitmap=null;
            }
        }
        void freeRotateBitmap(){
            if(rotateBitmap!=null&&!rotateBitmap.isRecycled()){
                rotateBitmap.recycle();
                rotateBitmap=null;
            }
        }
        void freeOutlineBitmap(){
            if(outlineBitmap!=null&&!outlineBitmap.isRecycled()){
                outlineBitmap.recycle();
                outlineBitmap=null;
            }
        }

        /**
         * Decodes an asset into the layer named by type. "outline" uses outlineDecode and the
         * other types use fullDecode. Any other type decodes nothing.
         */
        private void loadFromAsset(String path,String type){
            InputStream is;
            try {
                is=assetManager.open(path);
                switch (type) {
                    case "border":
                        borderBitmap = BitmapFactory.decodeStream(is,null,fullDecode);
                        break;
                    case "addon":
                        addOnBitmap = BitmapFactory.decodeStream(is,null,fullDecode);
                        break;
                    case "outline":outlineBitmap =  BitmapFactory.decodeStream(is,null,outlineDecode);
                        break;
                    case "image":imageBitmap = BitmapFactory.decodeStream(is,null,fullDecode);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
        /**
         * Reads the file through its descriptor. There is no "outline" case here, so that type
         * decodes nothing.
         */
        private void loadFromFile(String path,String type){
            try {
                File file = new File(path);
                FileInputStream imagefis=new FileInputStream(file);
                FileDescriptor fd = imagefis.getFD();
                switch (type) {
                    case "border":borderBitmap = BitmapFactory.decodeFileDescriptor(fd,null,fullDecode);
                        break;
                    case "addon":addOnBitmap = BitmapFactory.decodeFileDescriptor(fd,null,fullDecode);
                        break;
                    case "image":imageBitmap = BitmapFactory.decodeFileDescriptor(fd,null,fullDecode);
                        break;
                }
                imagefis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
