/*
 * Holds one shared set of product-introduction data in static fields: two titles, a type, a
 * default variant index, and three lists of intro blocks, variants and slideshow entries.
 */
package tw.com.valreto.valreto.models;

import java.util.ArrayList;

public class ProductIntroInfo {
    public static String title;
    public static String title2;
    public static int type;
    public static int default_variant_index;
    /**
     * The lists are created once with the class and never replaced here, so entries from earlier
     * loads remain until a caller clears them.
     */
    public static ArrayList<ProductIntro> productIntros = new ArrayList<>();
    public static ArrayList<Variant> variants = new ArrayList<>();
    public static ArrayList<SlideShow> slideShows = new ArrayList<>();

    public static class ProductIntro{
        public int p_id;
        public int type;
        public int[] aspect;
        public int[] aspect_i;
        public String content;
        public String dist_url;
        public int marginV;
        public int[] paddingH;
        public int kern;
    }

    public static class Variant{
        public int variant_id;
        public String title;
        public int slide_index;
        public int v_id;
        public int qty;
        /**
         * Starts as an empty array, so callers can iterate it without a null check unless
         * something reassigns it to null.
         */
        public String[] add_text = new String[0];
        public String discount_info;
        public String price_text;
        public String del_price_text;
        public String discount_badge_text;
        public String discount_badge_color;

    }

    public static class SlideShow{
        public int s_id;
        public String url;
        public int type;
        public int[] aspect;
        public int[] aspect_i;
        public String dest_url;
    }


}
