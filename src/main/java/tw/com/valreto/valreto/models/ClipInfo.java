package tw.com.valreto.valreto.models;

/**
 * Strips cut off a book page's border bitmap when the print canvas is built, per page side, as
 * {left, right, top, bottom} in layout px. Each side must not exceed the layout's own clip.
 */
public class ClipInfo {

    public static class Clip {
        public int[] left;
        public int[] right;
        Clip(int[] l, int[] r) {
            left = l;
            right = r;
        }
    }

    public static final Clip book2 = new Clip(new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0});
    public static final Clip book3 = new Clip(new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0});
    public static final Clip book6 = new Clip(new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0});
}
