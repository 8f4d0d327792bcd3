/*
 * An ordered list of ImageModel records matched by id, with one static shared instance managed in
 * the same ways as FrameModels. add, the indexed add and replace all overwrite an entry with the
 * same id instead of appending a duplicate. A lazily built placeholder image points at a bundled
 * asset, and replaceIdSet is a static holder that is only stored and returned here.
 */
package tw.com.valreto.valreto.models;

import java.util.ArrayList;

public class ImageModels extends ArrayList<ImageModels.ImageModel> {
    public static int[] replaceIdSet;
    public static ImageModels curImageModels;
    /**
     * This is built once and then shared, so changing its fields changes them for every caller of
     * getEmptyImage.
     */
    public static ImageModel emptyImage;

    public ImageModels() {

    }

    public static ImageModel getEmptyImage() {
        if (emptyImage == null) {
            emptyImage = new ImageModel();
            emptyImage.id = 99999;
            emptyImage.name = "empty";
            emptyImage.width = 100;
            emptyImage.height = 100;
            emptyImage.orientation = "S";
            emptyImage.URL = "misc/empty.png";
            // Both paths resolve to /android_asset/misc/empty.png.
            emptyImage.fullPath = "/android_asset/" + emptyImage.URL;
            emptyImage.thumbPath = "/android_asset/" + emptyImage.URL;
            emptyImage.exifOrientation = 1;
            emptyImage.thumbOrientation = 1;
            emptyImage.text = "";
            emptyImage.image_ISO = 0;
            emptyImage.model_name = "";
            emptyImage.original_width = emptyImage.width;
            emptyImage.original_height = emptyImage.height;
        }
        return emptyImage;
    }

    public static void updateInstance(ImageModels newModels) {
        curImageModels = newModels;
    }

    public static ImageModels getInstance() {
        if (curImageModels == null) {
            curImageModels = new ImageModels();
        }
        return curImageModels;
    }

    /**
     * The list is cleared in place, and replaceIdSet and emptyImage are left untouched.
     */
    public static ImageModels resetInstance() {
        if (curImageModels != null) {
            curImageModels.clear();
        } else {
            curImageModels = new ImageModels();
        }
        return curImageModels;
    }

    public static ImageModels newInstance() {
        curImageModels = new ImageModels();
        return curImageModels;
    }

    public static void setReplaceIdSet(int[] replaceIdSet) {
        ImageModels.replaceIdSet = replaceIdSet;
    }

    public static int[] getReplaceIdSet() {
        return replaceIdSet;
    }

    /**
     * Returns the first image with this id, or null when none matches.
     */
    public ImageModel getById(int imgId) {
        ImageModel resultImg = null;
        for (int i = 0; i < this.size(); i++) {
            ImageModel image = this.get(i);
            if (image.id == imgId) {
                resultImg = image;
                break;
            }
        }

        return resultImg;
    }

    /**
     * One pass finds both positions and stops once both are known. Both ids must be present,
     * because a missing one leaves -1 and get(-1) throws. For example, swapping 4 and 2 in ids
     * [4,9,2] gives [2,9,4], and equal ids leave the list unchanged.
     */
    public void swap(int id1, int id2) {
        int photo1Pos = -1;
        int photo2Pos = -1;
        for (int i = 0; i < this.size(); i++) {
            ImageModel image = this.get(i);
            if (image.id == id1) {
                photo1Pos = i;
            }
            if (image.id == id2) {
                photo2Pos = i;
            }
            if (photo1Pos != -1 && photo2Pos != -1) break;
        }

        ImageModel temp = this.get(photo1Pos);
        this.set(photo1Pos, this.get(photo2Pos));
        this.set(photo2Pos, temp);
    }

    /**
     * The list must not be empty, because get(-1) throws.
     */
    public ImageModel last() {
        return this.get(this.size() - 1);
    }

    /**
     * This works like add without the return value. super.add appends directly once findIndex has
     * found no match.
     */
    public void replace(final ImageModel newImage) {
        int findIndex = findIndex(new modelCallback() {
            @Override
            public boolean callback(ImageModel model) {
                return model.id == newImage.id;
            }
        });
        if (findIndex == -1) {
            super.add(newImage);
        } else {
            this.set(findIndex, newImage);
        }
    }

    public ArrayList<ImageModel> filter(modelCallback callback) {
        ArrayList<ImageModel> result = new ArrayList<>();
        for (int i = 0; i < this.size(); i++) {
            boolean isChosen = callback.callback(this.get(i));
            if (isChosen) {
                result.add(this.get(i));
            }
        }
        return result;
    }

    /**
     * Counts matches without building a list. An empty list returns 0.
     */
    public int filterNumber(modelCallback callback) {
        int num = 0;
        for (int i = 0; i < this.size(); i++) {
            boolean isChosen = callback.callback(this.get(i));
            if (isChosen) num++;
        }
        return num;
    }

    /**
     * Replacing keeps the old position and size. The method returns true in both cases.
     */
    @Override
    public boolean add(final ImageModel newImage) {
        int findIndex = findIndex(new modelCallback() {
            @Override
            public boolean callback(ImageModel model) {
                return model.id == newImage.id;
            }
        });

        if (findIndex == -1) {
            super.add(newImage);
        } else {
            this.set(findIndex, newImage);
        }
        return true;
    }

    /**
     * The index argument is used only when the id is new. Otherwise the entry is replaced where it
     * already sits.
     */
    @Override
    public void add(int index, final ImageModel newImage) {
        int findIndex = findIndex(new modelCallback() {
            @Override
            public boolean callback(ImageModel model) {
                return model.id == newImage.id;
            }
        });
        if (findIndex == -1) {
            super.add(index, newImage);
        } else {
            this.set(findIndex, newImage);
        }
    }

    public int findIndex(modelCallback callback) {
        int index = -1;
        for (int i = 0; i < this.size(); i++) {
            boolean result = callback.callback(this.get(i));
            if (result) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * The loop walks backwards so that removals do not shift elements still to be checked.
     */
    public void remove(modelCallback callback) {
        for (int i = this.size() - 1; i >= 0; i--) {
            boolean result = callback.callback(this.get(i));
            if (result) {
                this.remove(i);
            }
        }
    }

    public interface modelCallback {
        boolean callback(ImageModel model);
    }

    public static class ImageModel {
        public int id = 0;
        public String name = "";
        public int width = 0;
        public int height = 0;
        public String orientation = "";
        public int exifOrientation = 1;
        public int thumbOrientation = 1;
        public String fullPath = null;
        public String thumbPath = null;
        public String URL = null;
        public String text = "";
        public int image_ISO = 0;
        public String model_name = "";
        public int original_width = 0;
        public int original_height = 0;
        /**
         * A new image starts as chosen.
         */
        public boolean chosen = true;
        public String albumName = "";
        public float ratio = 1;
        public boolean isPublic = false;
    }
}
