/*
 * An ordered list of FrameModel records matched by id, with one static shared instance that
 * callers get, reset, replace or swap out. Both add overloads look up the incoming id with
 * findIndex and overwrite a matching entry in place instead of appending. find, filter, findIndex,
 * remove and maxBy take small callback interfaces so callers can choose the elements to act on.
 * FrameModel and Layout hold the nested per-frame data, and Layout can clone itself through a Gson
 * round-trip.
 */
package tw.com.valreto.valreto.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class FrameModels extends ArrayList<FrameModels.FrameModel> {
    /**
     * resetInstance empties this same object, so existing references see the cleared list.
     * newInstance and updateInstance swap in another object and leave old references holding the
     * old data.
     */
    public static FrameModels curFrameModels;

    /**
     * resetInstance puts this back to 0. Nothing in this class raises it.
     */
    public int lastId = 0;
    public String[] pageNameList;
    public boolean next;

    public FrameModels() {

    }

    /**
     * Passing null is allowed, and the next getInstance call will then create a fresh empty list.
     */
    public static void updateInstance(FrameModels newModels) {
        curFrameModels = newModels;
    }

    public static FrameModels getInstance() {
        if (curFrameModels == null) {
            curFrameModels = new FrameModels();
        }
        return curFrameModels;
    }

    /**
     * Only the entries and lastId are cleared. pageNameList and next keep their values.
     */
    public static FrameModels resetInstance() {
        if (curFrameModels != null) {
            curFrameModels.clear();
            curFrameModels.lastId = 0;
        } else {
            curFrameModels = new FrameModels();
        }
        return curFrameModels;
    }

    public static FrameModels newInstance() {
        curFrameModels = new FrameModels();
        return curFrameModels;
    }

    /**
     * Elements are visited in index order. size() is re-read on each pass, so a callback that adds
     * or removes entries changes how many get visited.
     */
    public void forEach(modelCallback callback) {
        for (int i = 0; i < this.size(); i++)
            callback.callback(this.get(i));

    }

    /**
     * Returns the first element the callback accepts, or null when none does or the list is empty.
     */
    public FrameModel find(modelCallbackBoolean callback) {
        int index = -1;
        for (int i = 0; i < this.size(); i++) {
            boolean result = callback.callback(this.get(i));
            if (result) {
                index = i;
                break;
            }
        }
        return index == -1 ? null : this.get(index);
    }

    /**
     * The returned list is new, but it holds the same FrameModel objects, so changing one changes
     * it here too.
     */
    public ArrayList<FrameModel> filter(modelCallbackBoolean callback) {
        ArrayList<FrameModel> result = new ArrayList<>();
        for (int i = 0; i < this.size(); i++) {
            boolean isChosen = callback.callback(this.get(i));
            if (isChosen) {
                result.add(this.get(i));
            }
        }
        return result;
    }

    /**
     * An existing id keeps its position and gets the new object, so the size is unchanged. For
     * example, with ids [1,2], adding id 2 sets index 1. The method returns true in both cases.
     */
    @Override
    public boolean add(final FrameModel newFrame) {
        int index = findIndex(new modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModel model) {
                return model.id == newFrame.id;
            }
        });

        if (index == -1) {
            super.add(newFrame);
        } else {
            this.set(index, newFrame);
        }
        return true;
    }

    /**
     * When the id is already present, the index argument is ignored and the entry is replaced
     * where it already sits.
     */
    @Override
    public void add(int index, final FrameModel newFrame) {
        int findIndex = findIndex(new modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModel model) {
                return model.id == newFrame.id;
            }
        });
        if (findIndex == -1) {
            super.add(index, newFrame);
        } else {
            this.set(findIndex, newFrame);
        }
    }

    public int findIndex(modelCallbackBoolean callback) {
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
     * The loop walks backwards so that removing index i does not shift elements that have not been
     * checked yet. remove(i) with an int resolves to ArrayList.remove(int).
     */
    public void remove(modelCallbackBoolean callback) {
        for (int i = this.size() - 1; i >= 0; i--) {
            boolean result = callback.callback(this.get(i));
            if (result) {
                this.remove(i);
            }
        }
    }

    /**
     * The list must not be empty, because get(0) on an empty ArrayList throws
     * IndexOutOfBoundsException. For callback values 3, 7 and 5, the result is 7.
     */
    public int maxBy(modelCallbackInt callback) {
        int max = callback.callback(this.get(0));
        for (int i = 1; i < this.size(); i++) {
            int compare = callback.callback(this.get(i));
            if (compare > max) {
                max = compare;
            }
        }
        return max;
    }

    public interface modelCallback {
        void callback(FrameModel model);
    }

    public interface modelCallbackBoolean {
        boolean callback(FrameModel model);
    }

    public interface modelCallbackInt {
        int callback(FrameModel model);
    }

    public static class FrameModel {
        public int id = 0;
        public int width = 0;
        public int height = 0;
        public BorderImg borderImg = new BorderImg();
        public String addOnImg = "";
        public String thumbURL = null;
        public Layout layout = new Layout();
        public int layoutId = 0;
        public ArrayList<Integer> contentImg = new ArrayList<>();
        public ArrayList<FilterParams> filterImg = new ArrayList<>();
        public ArrayList<Integer> rotateImg = new ArrayList<>();
        public ArrayList<TransformImg> transformImg = new ArrayList<>();
        public ArrayList<ContentTxt> contentTxt = new ArrayList<>();
        public ArrayList<ImgArea> imgAreas = new ArrayList<>();
        public ArrayList<Integer> image_ISO = new ArrayList<>();
        public ArrayList<String> model_name = new ArrayList<>();
        public ArrayList<Integer> original_width = new ArrayList<>();
        public ArrayList<Integer> original_height = new ArrayList<>();
        public ArrayList<String> date_time = new ArrayList<>();
        /**
         * A new frame starts with count 1.
         */
        public int count = 1;
        public boolean checked = false;
        public boolean uploaded = false;
        public boolean lowRes = false;
        public boolean needUpdate = false;
        public int borderId = 0;
        public boolean textEdited = false;

        public static class BorderImg {
            public boolean net = false;
            public String name = "";

            public BorderImg() {

            }

            public BorderImg(boolean netBorder, String imgName) {
                this.net = netBorder;
                this.name = imgName;
            }
        }

        public static class TransformImg {
            public int x = 0;
            public int y = 0;
            public int w = 0;
            public int h = 0;
            public int wo = 0;
            public int ho = 0;
            public int wf = 0;
            public int hf = 0;
            public float r = 1;

            public TransformImg(int x, int y, int w, int h, int wo, int ho, int wf, int hf, float r) {
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
                this.wo = wo;
                this.ho = ho;
                this.wf = wf;
                this.hf = hf;
                this.r = r;
            }
        }

        /**
         * type and basicType copy the first entries of AppInfo.filterType and AppInfo.basicType at
         * construction. strength starts at 256 and the other four values at 128.
         */
        public static class FilterParams {
            public String type = AppInfo.filterType[0];
            public String basicType = AppInfo.basicType[0];
            public int strength = 256;
            public int contrast = 128;
            public int brightness = 128;
            public int saturation = 128;
            public int temperature = 128;
        }

        public static class ImgArea {
            public float left = 0;
            public float top = 0;
            public float width = 0;
            public float height = 0;

            public ImgArea(float left, float top, float width, float height) {
                this.left = left;
                this.top = top;
                this.width = width;
                this.height = height;
            }
        }

        public static class ContentTxt {
            public String text = "";
            public String font = "";
            public int size = 0;
            public String color = "";
            public String align = "";

            public ContentTxt(String text, String font, int size, String color, String align) {
                this.text = text;
                this.font = font;
                this.size = size;
                this.color = color;
                this.align = align;
            }
        }
    }

    public static class Layout {
        public Size size = new Size();
        public float[] clipL = new float[]{0, 0, 0, 0};
        public float[] clipR = new float[]{0, 0, 0, 0};
        public float[] clip = new float[]{0, 0, 0, 0};
        public String outlineNameL = "";
        public String outlineNameR = "";
        public String outlineName = "";
        public String image = "";
        public String type = "";
        public ArrayList<ImgPos> imgPos = new ArrayList<>();
        public ArrayList<TextPos> textPos = new ArrayList<>();
        public int sid = 0;
        public String borderName = "";
        public boolean autoAdjustText = false;
        public int[] outlineImgL;
        public int[] outlineImgR;
        public int[] outlineImg;

        /**
         * Serializing to JSON and parsing it back gives separate copies of the nested lists,
         * arrays, Size and positions, so editing the copy leaves this Layout unchanged. Null
         * outline arrays are left out by Gson and come back as null.
         */
        public Layout deepCopy() {
            Gson gson = new Gson();
            String editJson = gson.toJson(this);
            if (editJson.length() > 0) {
                return (Layout) gson.fromJson(editJson, new TypeToken<Layout>() {
                }.getType());
            }
            return null;
        }

        public static class ImgPos {
            public float x = 0;
            public float y = 0;
            public float w = 0;
            public float h = 0;

            public ImgPos(float x, float y, float w, float h) {
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
            }
        }

        public static class Size {
            public int width = 0;
            public int height = 0;
        }

        public static class TextPos {
            public int x = 0;
            public int y = 0;
            public int w = 0;
            public int h = 0;
            public int[] size = null;
            public int orientation = 0;
            public int singleLine = 0;
        }
    }
}
