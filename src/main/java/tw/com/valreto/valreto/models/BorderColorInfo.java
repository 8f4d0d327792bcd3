/*
 * Builds a fixed catalog of BorderColor entries once, when the class is initialized, and keeps it
 * in the public static list border as 27 inner lists. Each BorderColor holds a label, an image
 * file name, an array of names with an int, two int arrays (layoutSetOdd, layoutSetEven), and a
 * second array of names with its own int. The static initializer creates each group's list, fills
 * it through the constructor, and then appends the lists to border in a fixed order. That order,
 * not the numbers in the local variable names, decides the index of each group. Nothing here
 * validates or reads the data back, and every field and the outer list stay public and mutable, so
 * a change made through them is seen by every later reader of border.
 */
package tw.com.valreto.valreto.models;

import java.util.ArrayList;

/**
 * Has no instance state or methods of its own. Everything is reached through the static field
 * border, which is filled by the static initializer the first time the class is initialized.
 */
public class BorderColorInfo {

    /**
     * Plain data holder whose eight public, non-final fields are set once by the constructor and
     * can be reassigned by anyone afterwards. No field is checked for null, length or range, so
     * the catalog below is the only thing keeping values consistent.
     */
    public static class BorderColor {
        /**
         * Label string shown with the entry. In the single-entry groups (indexes 3, 9, 10, 11, 15,
         * 19, 20 and 26 of border) both this and image are empty strings.
         */
        public String text;
        /**
         * File name of the picture for the entry. Most are .png; the three entries in each of the
         * two groups at indexes 14 and 17 use .jpg names.
         */
        public String image;
        /**
         * Names attached to the entry. In this catalog the length ranges from 1 to 12, and the
         * 12-name array is the last entry of the group at index 1.
         */
        public String[] set;
        /**
         * Paired with set. In this catalog it is 1, 0 or the literal 0x0FFFFFFFF, which as a Java
         * int evaluates to -1. Only the first entry of the group at index 0 uses 0 for this field
         * (it appears nowhere else here). The other first entries of the photo groups, the canvas
         * and size groups, and most single-entry groups use 1.
         */
        public int setNum;
        /**
         * Int values used for odd positions. They are non-empty only in the four groups at indexes
         * 2, 8, 13 and 24, where the values stay in the range 0 to 5.
         */
        public int[] layoutSetOdd;
        /**
         * Even-position counterpart of layoutSetOdd. It is empty in exactly the same entries and
         * holds values in the same 0 to 5 range.
         */
        public int[] layoutSetEven;
        /**
         * Second list of names, empty for most entries. It is filled in only for the last entry of
         * the 19-entry groups, all seven entries of the group at index 7, and the first entry of
         * the group at index 12.
         */
        public String[] pageSet;
        /**
         * Paired with pageSet the way setNum is paired with set. It is 0 wherever pageSet is
         * empty, 1 in the groups at indexes 7 and 12, and -1 (0x0FFFFFFFF) on the 19-entry groups'
         * last entry.
         */
        public int pageSetNum;

        /**
         * Copies each argument straight into its field with no defensive copy, so the stored
         * arrays are the caller's arrays and later writes to them show through. layoutSetOdd and
         * layoutSetEven are adjacent int[] parameters, and set and pageSet are both String[], so
         * swapping either pair still compiles and silently exchanges the data.
         */
        public BorderColor(String text, String image, String[] set, int setNum, int[] layoutSetOdd, int[] layoutSetEven,
                           String [] pageSet, int pageSetNum) {
            super();
            this.text = text;
            this.image = image;
            this.set = set;
            this.setNum = setNum;
            this.layoutSetOdd = layoutSetOdd;
            this.layoutSetEven = layoutSetEven;
            this.pageSet = pageSet;
            this.pageSetNum = pageSetNum;
        }
    }

    /**
     * Outer list of groups, indexed by the order of the add calls at the end of the static
     * initializer. It ends up with 27 lists, indexes 0 to 26. The field is not final and the lists
     * are ordinary ArrayLists, so a caller can replace or mutate it. Nothing in this class guards
     * concurrent writes.
     */
    public static ArrayList<ArrayList<BorderColor>> border = new ArrayList<ArrayList<BorderColor>>();

    static {
        // First group, placed at index 0, with three entries. Only its first entry has setNum 1
        // and a two-name set. The other two use -1, and their set lengths of 1 and 3 match the
        // counts in their labels.
        ArrayList<BorderColor> group1_BorderColor = new ArrayList<BorderColor>();
        // This first entry lists "noframe" ahead of "00_white50". The same two-name set and setNum
        // 1 reappear as the first entry of the group at index 25.
        group1_BorderColor.add(new BorderColor("不留邊框（1 款）", "photo_none.png",
                new String[]{"noframe", "00_white50"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group1_BorderColor.add(new BorderColor("經典純白（1 款）", "photo_new_white_only.png",
                new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group1_BorderColor.add(new BorderColor("經典白系列（3 款）", "photo_new_white.png",
                new String[]{"00_white50", "04_heart_white50", "08_spot_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 1 with six entries, all with setNum -1. The middle four each carry three
        // names that share a numeric step of four: the white entry holds 00, 04 and 08, the pink
        // entry 01, 05 and 09.
        ArrayList<BorderColor> group2_BorderColor = new ArrayList<BorderColor>();
        group2_BorderColor.add(new BorderColor("經典純白（1 款）", "photo_new_white_only.png",
                new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group2_BorderColor.add(new BorderColor("經典白系列（3 款）", "photo_new_white.png",
                new String[]{"00_white50", "04_heart_white50", "08_spot_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group2_BorderColor.add(new BorderColor("蜜桃紅系列（3 款）", "photo_new_pink.png",
                new String[]{"01_pink50", "05_heart_pink50", "09_spot_pink50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group2_BorderColor.add(new BorderColor("抹茶綠系列（3 款）", "photo_new_green.png",
                new String[]{"02_green50", "06_heart_green50", "10_spot_green50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group2_BorderColor.add(new BorderColor("天空藍系列（3 款）", "photo_new_blue.png",
                new String[]{"03_blue50", "07_heart_blue50", "11_spot_blue50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        // Combines the twelve names of the four three-name entries above, ordered by their numeric
        // prefix 00 to 11 rather than entry by entry. For example, 00_white50 is followed by
        // 01_pink50, not by 04_heart_white50. Adding a new series means updating both its own
        // entry and this array.
        group2_BorderColor.add(new BorderColor("全部都選（12 款）", "photo_new_random.png",
                new String[]{"00_white50", "01_pink50", "02_green50", "03_blue50",
                        "04_heart_white50", "05_heart_pink50", "06_heart_green50", "07_heart_blue50",
                        "08_spot_white50", "09_spot_pink50", "10_spot_green50", "11_spot_blue50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 2. All three entries share layoutSetOdd {3, 4, 5} and set {"00_white50"}
        // and differ only in layoutSetEven: {0, 1, 2}, {2} and {0, 1}. The group at index 8 is
        // built with identical values but from separate array objects.
        ArrayList<BorderColor> group3_BorderColor = new ArrayList<BorderColor>();
        group3_BorderColor.add(new BorderColor("自動選擇版型", "calendar1_auto.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{3, 4, 5}, new int[]{0, 1, 2}, new String[]{}, 0));
        group3_BorderColor.add(new BorderColor("大照片區域，簡化月曆", "calendar1_square.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{3, 4, 5}, new int[]{2}, new String[]{}, 0));
        group3_BorderColor.add(new BorderColor("橫式照片，標準月曆", "calendar1_landscape.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{3, 4, 5}, new int[]{0, 1}, new String[]{}, 0));

        // Single entry with empty text and image and a two-name set, placed at index 3.
        ArrayList<BorderColor> group4_BorderColor = new ArrayList<BorderColor>();
        group4_BorderColor.add(new BorderColor("", "", new String[]{"rect-1", "square-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 4 with 19 entries. The groups at indexes 5, 6, 16 and 18 repeat the same
        // 19 constructor calls in the same order, but each call creates its own objects and
        // arrays. Changing one group, here or at runtime, does not change the others, so an edit
        // meant for all of them has to be repeated five times.
        ArrayList<BorderColor> group5_BorderColor = new ArrayList<BorderColor>();
        // Every entry in this group except the last has an empty pageSet and pageSetNum 0, and
        // each set holds exactly one name.
        group5_BorderColor.add(new BorderColor("無邊框", "book_noframe.png", new String[]{"noframe"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("經典白", "book_whiteframe.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("蜜桃紅", "book_pinkframe.png", new String[]{"01_pink50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("青草綠", "book_greenframe.png", new String[]{"02_green50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("天空藍", "book_blueframe.png", new String[]{"03_blue50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("亮粉紅", "book_newframe1.png", new String[]{"book5-icon-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("亮藍色", "book_newframe2.png", new String[]{"book5-icon-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("深橘色", "book_newframe3.png", new String[]{"icon_100-orange"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("紫色", "book_newframe4.png", new String[]{"book5-icon-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("滿天星", "book_newframe5.png", new String[]{"book2-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("橘色浪漫", "book_newframe6.png", new String[]{"book2-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("天然花草", "book_newframe7.png", new String[]{"book2-03"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("紫色美麗", "book_newframe8.png", new String[]{"book2-04"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("原味生活", "book_newframe9.png", new String[]{"book2-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("幸福花朵", "book_newframe10.png", new String[]{"book2-06"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("簡約香草", "book_newframe11.png", new String[]{"book2-07"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("金色巴洛克", "book_oldframe.png", new String[]{"book_retro_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group5_BorderColor.add(new BorderColor("紫色鄉村", "book_countryframe.png", new String[]{"book_country_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        // Last entry of the group and the only one in it with a non-empty pageSet. That pageSet
        // holds ten names with consecutive numeric suffixes, 2032 to 2041, and its pageSetNum is
        // -1.
        group5_BorderColor.add(new BorderColor("手作拼貼", "book_flowerframe.png", new String[]{"book1_style_icon"}, 0x0FFFFFFFF,
                new int[]{}, new int[]{}, new String[]{"icon-2032", "icon-2033", "icon-2034", "icon-2035", "icon-2036", "icon-2037", "icon-2038", "icon-2039", "icon-2040", "icon-2041"}, 0x0FFFFFFFF));


        // Group at index 5, the same 19 entries as the group at index 4.
        ArrayList<BorderColor> group6_BorderColor = new ArrayList<BorderColor>();
        group6_BorderColor.add(new BorderColor("無邊框", "book_noframe.png", new String[]{"noframe"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("經典白", "book_whiteframe.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("蜜桃紅", "book_pinkframe.png", new String[]{"01_pink50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("青草綠", "book_greenframe.png", new String[]{"02_green50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("天空藍", "book_blueframe.png", new String[]{"03_blue50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("亮粉紅", "book_newframe1.png", new String[]{"book5-icon-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("亮藍色", "book_newframe2.png", new String[]{"book5-icon-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("深橘色", "book_newframe3.png", new String[]{"icon_100-orange"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("紫色", "book_newframe4.png", new String[]{"book5-icon-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("滿天星", "book_newframe5.png", new String[]{"book2-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("橘色浪漫", "book_newframe6.png", new String[]{"book2-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("天然花草", "book_newframe7.png", new String[]{"book2-03"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("紫色美麗", "book_newframe8.png", new String[]{"book2-04"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("原味生活", "book_newframe9.png", new String[]{"book2-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("幸福花朵", "book_newframe10.png", new String[]{"book2-06"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("簡約香草", "book_newframe11.png", new String[]{"book2-07"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("金色巴洛克", "book_oldframe.png", new String[]{"book_retro_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("紫色鄉村", "book_countryframe.png", new String[]{"book_country_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group6_BorderColor.add(new BorderColor("手作拼貼", "book_flowerframe.png", new String[]{"book1_style_icon"}, 0x0FFFFFFFF,
                new int[]{}, new int[]{}, new String[]{"icon-2032", "icon-2033", "icon-2034", "icon-2035", "icon-2036", "icon-2037", "icon-2038", "icon-2039", "icon-2040", "icon-2041"}, 0x0FFFFFFFF));


        // Group at index 6, the same 19 entries again.
        ArrayList<BorderColor> group7_BorderColor = new ArrayList<BorderColor>();
        group7_BorderColor.add(new BorderColor("無邊框", "book_noframe.png", new String[]{"noframe"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("經典白", "book_whiteframe.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("蜜桃紅", "book_pinkframe.png", new String[]{"01_pink50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("青草綠", "book_greenframe.png", new String[]{"02_green50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("天空藍", "book_blueframe.png", new String[]{"03_blue50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("亮粉紅", "book_newframe1.png", new String[]{"book5-icon-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("亮藍色", "book_newframe2.png", new String[]{"book5-icon-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("深橘色", "book_newframe3.png", new String[]{"icon_100-orange"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("紫色", "book_newframe4.png", new String[]{"book5-icon-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("滿天星", "book_newframe5.png", new String[]{"book2-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("橘色浪漫", "book_newframe6.png", new String[]{"book2-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("天然花草", "book_newframe7.png", new String[]{"book2-03"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("紫色美麗", "book_newframe8.png", new String[]{"book2-04"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("原味生活", "book_newframe9.png", new String[]{"book2-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("幸福花朵", "book_newframe10.png", new String[]{"book2-06"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("簡約香草", "book_newframe11.png", new String[]{"book2-07"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("金色巴洛克", "book_oldframe.png", new String[]{"book_retro_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("紫色鄉村", "book_countryframe.png", new String[]{"book_country_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group7_BorderColor.add(new BorderColor("手作拼貼", "book_flowerframe.png", new String[]{"book1_style_icon"}, 0x0FFFFFFFF,
                new int[]{}, new int[]{}, new String[]{"icon-2032", "icon-2033", "icon-2034", "icon-2035", "icon-2036", "icon-2037", "icon-2038", "icon-2039", "icon-2040", "icon-2041"}, 0x0FFFFFFFF));

        // Group at index 7 with seven entries. Every entry gets its own two-name pageSet array
        // {"noframe", "book5-icon-00"} with pageSetNum 1, and each has a one-name set with setNum
        // -1. The first entry's set is "noframe" and the rest use a book5-icon name.
        ArrayList<BorderColor> group8_BorderColor = new ArrayList<BorderColor>();
        group8_BorderColor.add(new BorderColor("無邊框（滿版）", "book5-style0.png", new String[]{"noframe"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"noframe", "book5-icon-00"}, 1));
        group8_BorderColor.add(new BorderColor("經典白", "book5-style1.png", new String[]{"book5-icon-00"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"noframe", "book5-icon-00"}, 1));
        group8_BorderColor.add(new BorderColor("粉紅色", "book5-style2.png", new String[]{"book5-icon-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"noframe", "book5-icon-00"}, 1));
        group8_BorderColor.add(new BorderColor("天空藍", "book5-style3.png", new String[]{"book5-icon-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"noframe", "book5-icon-00"}, 1));
        group8_BorderColor.add(new BorderColor("深橘紅", "book5-style4.png", new String[]{"book5-icon-03"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"noframe", "book5-icon-00"}, 1));
        group8_BorderColor.add(new BorderColor("青草綠", "book5-style5.png", new String[]{"book5-icon-04"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"noframe", "book5-icon-00"}, 1));
        group8_BorderColor.add(new BorderColor("幻想紫", "book5-style6.png", new String[]{"book5-icon-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"noframe", "book5-icon-00"}, 1));


        // Group at index 8, built with the same values as the group at index 2.
        ArrayList<BorderColor> group9_BorderColor = new ArrayList<BorderColor>();
        group9_BorderColor.add(new BorderColor("自動選擇版型", "calendar1_auto.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{3, 4, 5}, new int[]{0, 1, 2}, new String[]{}, 0));
        group9_BorderColor.add(new BorderColor("大照片區域，簡化月曆", "calendar1_square.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{3, 4, 5}, new int[]{2}, new String[]{}, 0));
        group9_BorderColor.add(new BorderColor("橫式照片，標準月曆", "calendar1_landscape.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{3, 4, 5}, new int[]{0, 1}, new String[]{}, 0));

        // Single entry at index 9 with one set name and setNum 1.
        ArrayList<BorderColor> group10_BorderColor = new ArrayList<BorderColor>();
        group10_BorderColor.add(new BorderColor("", "", new String[]{"icon-rect"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Single entry at index 10 with one set name and setNum 1.
        ArrayList<BorderColor> group11_BorderColor = new ArrayList<BorderColor>();
        group11_BorderColor.add(new BorderColor("", "", new String[]{"sticker_icon_100-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Single entry at index 11 with three size-style names and setNum 1. The three-entry
        // groups at indexes 14 and 17 reuse the same three names.
        ArrayList<BorderColor> group12_BorderColor = new ArrayList<BorderColor>();
        group12_BorderColor.add(new BorderColor("", "", new String[]{"20x20", "20x30", "30x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 12 with ten entries, all with setNum -1. Only the first entry has a
        // pageSet, the single name "book5-icon-00" with pageSetNum 1. That name is also the set of
        // the second entry.
        ArrayList<BorderColor> group13_BorderColor = new ArrayList<BorderColor>();
        group13_BorderColor.add(new BorderColor("無邊框（滿版）", "note-style-noFrame.png", new String[]{"noframe"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{"book5-icon-00"}, 1));
        group13_BorderColor.add(new BorderColor("經典白", "note-style-white.png", new String[]{"book5-icon-00"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("晶湛黑", "note-style-dark.png", new String[]{"dark-note-icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("和風藍", "note-style-cloudy.png", new String[]{"cloudy-note-icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("粉紅櫻", "note-style-sakura.png", new String[]{"sakura-note-icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("深橘紅", "note-style-orange.png", new String[]{"book5-icon-03"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("青草綠", "note-style-green.png", new String[]{"book5-icon-04"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("幻想紫", "note-style-violet.png", new String[]{"book5-icon-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("粉紅色", "note-style-pink.png", new String[]{"book5-icon-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));
        group13_BorderColor.add(new BorderColor("天空藍", "note-style-blue.png", new String[]{"book5-icon-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{},
                new String[]{}, 0));

        // Group at index 13 with four entries in which layoutSetOdd and layoutSetEven always hold
        // equal values: {0, 1, 2}, {2}, {0, 1} and {3, 4, 5}. Its first three entries match the
        // group at index 24 value for value. The fourth entry reuses the third entry's image file
        // name.
        ArrayList<BorderColor> group14_BorderColor = new ArrayList<BorderColor>();
        group14_BorderColor.add(new BorderColor("自動選擇版型", "calendar1_auto.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{0, 1, 2}, new int[]{0, 1, 2}, new String[]{}, 0));
        group14_BorderColor.add(new BorderColor("大照片區域，簡化月曆", "calendar1_square.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{2}, new int[]{2}, new String[]{}, 0));
        group14_BorderColor.add(new BorderColor("橫式照片，標準月曆", "calendar1_landscape.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{0, 1}, new int[]{0, 1}, new String[]{}, 0));
        group14_BorderColor.add(new BorderColor("大月曆，小照片", "calendar1_landscape.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{3, 4, 5}, new int[]{3, 4, 5}, new String[]{}, 0));

        // Group at index 14 with three entries. Each has setNum 1 and its own copy of the same
        // three names, so entries differ only in text and image. The group at index 17 is built
        // with identical values.
        ArrayList<BorderColor> group15_BorderColor = new ArrayList<BorderColor>();
        group15_BorderColor.add(new BorderColor("鏡射（推薦）", "canvas2_mirror.jpg", new String[]{"20x20", "20x30", "30x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group15_BorderColor.add(new BorderColor("延伸（裁切較多）", "canvas2_extend.jpg", new String[]{"20x20", "20x30", "30x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group15_BorderColor.add(new BorderColor("白色", "canvas2_blank.jpg", new String[]{"20x20", "20x30", "30x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Single entry at index 15 with one set name and setNum 1.
        ArrayList<BorderColor> group16_BorderColor = new ArrayList<BorderColor>();
        group16_BorderColor.add(new BorderColor("", "", new String[]{"canvas20x20-icon-d"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 16, the same 19 entries as the group at index 4.
        ArrayList<BorderColor> group17_BorderColor = new ArrayList<BorderColor>();
        group17_BorderColor.add(new BorderColor("無邊框", "book_noframe.png", new String[]{"noframe"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("經典白", "book_whiteframe.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("蜜桃紅", "book_pinkframe.png", new String[]{"01_pink50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("青草綠", "book_greenframe.png", new String[]{"02_green50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("天空藍", "book_blueframe.png", new String[]{"03_blue50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("亮粉紅", "book_newframe1.png", new String[]{"book5-icon-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("亮藍色", "book_newframe2.png", new String[]{"book5-icon-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("深橘色", "book_newframe3.png", new String[]{"icon_100-orange"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("紫色", "book_newframe4.png", new String[]{"book5-icon-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("滿天星", "book_newframe5.png", new String[]{"book2-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("橘色浪漫", "book_newframe6.png", new String[]{"book2-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("天然花草", "book_newframe7.png", new String[]{"book2-03"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("紫色美麗", "book_newframe8.png", new String[]{"book2-04"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("原味生活", "book_newframe9.png", new String[]{"book2-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("幸福花朵", "book_newframe10.png", new String[]{"book2-06"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("簡約香草", "book_newframe11.png", new String[]{"book2-07"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("金色巴洛克", "book_oldframe.png", new String[]{"book_retro_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("紫色鄉村", "book_countryframe.png", new String[]{"book_country_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group17_BorderColor.add(new BorderColor("手作拼貼", "book_flowerframe.png", new String[]{"book1_style_icon"}, 0x0FFFFFFFF,
                new int[]{}, new int[]{}, new String[]{"icon-2032", "icon-2033", "icon-2034", "icon-2035", "icon-2036", "icon-2037", "icon-2038", "icon-2039", "icon-2040", "icon-2041"}, 0x0FFFFFFFF));

        // Group at index 17, built with the same values as the group at index 14.
        ArrayList<BorderColor> group18_BorderColor = new ArrayList<BorderColor>();
        group18_BorderColor.add(new BorderColor("鏡射（推薦）", "canvas2_mirror.jpg", new String[]{"20x20", "20x30", "30x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group18_BorderColor.add(new BorderColor("延伸（裁切較多）", "canvas2_extend.jpg", new String[]{"20x20", "20x30", "30x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group18_BorderColor.add(new BorderColor("白色", "canvas2_blank.jpg", new String[]{"20x20", "20x30", "30x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 18, the same 19 entries as the group at index 4.
        ArrayList<BorderColor> group19_BorderColor = new ArrayList<BorderColor>();
        group19_BorderColor.add(new BorderColor("無邊框", "book_noframe.png", new String[]{"noframe"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("經典白", "book_whiteframe.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("蜜桃紅", "book_pinkframe.png", new String[]{"01_pink50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("青草綠", "book_greenframe.png", new String[]{"02_green50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("天空藍", "book_blueframe.png", new String[]{"03_blue50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("亮粉紅", "book_newframe1.png", new String[]{"book5-icon-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("亮藍色", "book_newframe2.png", new String[]{"book5-icon-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("深橘色", "book_newframe3.png", new String[]{"icon_100-orange"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("紫色", "book_newframe4.png", new String[]{"book5-icon-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("滿天星", "book_newframe5.png", new String[]{"book2-01"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("橘色浪漫", "book_newframe6.png", new String[]{"book2-02"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("天然花草", "book_newframe7.png", new String[]{"book2-03"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("紫色美麗", "book_newframe8.png", new String[]{"book2-04"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("原味生活", "book_newframe9.png", new String[]{"book2-05"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("幸福花朵", "book_newframe10.png", new String[]{"book2-06"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("簡約香草", "book_newframe11.png", new String[]{"book2-07"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("金色巴洛克", "book_oldframe.png", new String[]{"book_retro_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("紫色鄉村", "book_countryframe.png", new String[]{"book_country_icon"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group19_BorderColor.add(new BorderColor("手作拼貼", "book_flowerframe.png", new String[]{"book1_style_icon"}, 0x0FFFFFFFF,
                new int[]{}, new int[]{}, new String[]{"icon-2032", "icon-2033", "icon-2034", "icon-2035", "icon-2036", "icon-2037", "icon-2038", "icon-2039", "icon-2040", "icon-2041"}, 0x0FFFFFFFF));

        // Single entry at index 19. Unlike the single-entry groups at indexes 3, 9, 10, 11, 15 and
        // 26, it uses setNum -1 instead of 1.
        ArrayList<BorderColor> group20_BorderColor = new ArrayList<BorderColor>();
        group20_BorderColor.add(new BorderColor("", "", new String[]{"KT_4x6_icon_1"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));

        // Single entry at index 20, also with setNum -1.
        ArrayList<BorderColor> group21_BorderColor = new ArrayList<BorderColor>();
        group21_BorderColor.add(new BorderColor("", "", new String[]{"KT_3x4_icon_1"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));

        // Add border for canvas5
        ArrayList<BorderColor> group22_BorderColor = new ArrayList<BorderColor>();
        // Group at index 21. Its two entries share set {"20x20"} and setNum 1 and differ only in
        // text and image.
        group22_BorderColor.add(new BorderColor("黑色側邊", "canvas5_black.png", new String[]{"20x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group22_BorderColor.add(new BorderColor("白色側邊", "canvas5_white.png", new String[]{"20x20"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 22. Like the previous group, its two entries differ only in text and
        // image, but their set is {"noframe"}.
        ArrayList<BorderColor> group23_BorderColor = new ArrayList<BorderColor>();
        group23_BorderColor.add(new BorderColor("黑色側邊", "canvas6_black.png", new String[]{"noframe"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group23_BorderColor.add(new BorderColor("白色側邊", "canvas6_white.png", new String[]{"noframe"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Group at index 23, again two entries sharing set {"noframe"} with setNum 1.
        ArrayList<BorderColor> group24_BorderColor = new ArrayList<BorderColor>();
        group24_BorderColor.add(new BorderColor("時尚黑", "canvas7_frame_black.png", new String[]{"noframe"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group24_BorderColor.add(new BorderColor("仿舊咖", "canvas7_frame_wood.png", new String[]{"noframe"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Built here but appended last, so it sits at index 26, not at 24 as its variable name
        // suggests. Its single entry has empty text and image and three set names.
        ArrayList<BorderColor> group25_BorderColor = new ArrayList<BorderColor>();
        group25_BorderColor.add(new BorderColor("", "", new String[]{"canvas8_4x4", "canvas8_4x6", "canvas8_6x4"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));

        // Built before group26 and added before it as well, which places it at index 24. Its three
        // entries equal the first three of the group at index 13, each with equal odd and even
        // arrays.
        ArrayList<BorderColor> group27_BorderColor = new ArrayList<BorderColor>();
        group27_BorderColor.add(new BorderColor("自動選擇版型", "calendar1_auto.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{0, 1, 2}, new int[]{0, 1, 2}, new String[]{}, 0));
        group27_BorderColor.add(new BorderColor("大照片區域，簡化月曆", "calendar1_square.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{2}, new int[]{2}, new String[]{}, 0));
        group27_BorderColor.add(new BorderColor("橫式照片，標準月曆", "calendar1_landscape.png", new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{0, 1}, new int[]{0, 1}, new String[]{}, 0));

        // Group at index 25 with three entries. The first repeats the index-0 group's first entry
        // in set and setNum but uses different text and image. The third is the only entry in the
        // catalog whose set is "bestfit".
        ArrayList<BorderColor> group26_BorderColor = new ArrayList<BorderColor>();
        group26_BorderColor.add(new BorderColor("不留邊框（1 款）", "photoM_noframe.png",
                new String[]{"noframe", "00_white50"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
        group26_BorderColor.add(new BorderColor("經典純白（1 款）", "photoM_white_frame.png",
                new String[]{"00_white50"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));
        group26_BorderColor.add(new BorderColor("不裁切留白", "photoM_nocrop.png",
                new String[]{"bestfit"}, 0x0FFFFFFFF, new int[]{}, new int[]{}, new String[]{}, 0));

        // Each add appends at the current size of border, so the call order alone fixes indexes.
        // group1 through group24 land at indexes 0 through 23, for example group5 at index 4.
        border.add(group1_BorderColor);
        border.add(group2_BorderColor);
        border.add(group3_BorderColor);
        border.add(group4_BorderColor);
        border.add(group5_BorderColor);
        border.add(group6_BorderColor);
        border.add(group7_BorderColor);
        border.add(group8_BorderColor);
        border.add(group9_BorderColor);
        border.add(group10_BorderColor);
        border.add(group11_BorderColor);
        border.add(group12_BorderColor);
        border.add(group13_BorderColor);
        border.add(group14_BorderColor);
        border.add(group15_BorderColor);
        border.add(group16_BorderColor);
        border.add(group17_BorderColor);
        border.add(group18_BorderColor);
        border.add(group19_BorderColor);
        border.add(group20_BorderColor);
        border.add(group21_BorderColor);
        border.add(group22_BorderColor);
        border.add(group23_BorderColor);
        border.add(group24_BorderColor);
        border.add(group27_BorderColor);
        // group26 lands at index 25, and its first entry is reached as border.get(25).get(0).
        border.add(group26_BorderColor);
        // group25 is appended last at index 26, which leaves border with 27 lists. Inserting a new
        // group anywhere before this call shifts the index of every group after it.
        border.add(group25_BorderColor);
    }

}
