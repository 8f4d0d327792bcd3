/*
 * Holds one process-wide table of layout numbers for each product code. initOutline builds a fresh
 * Outline for each static field, and get maps a product code string to one of those fields.
 * Callers must run initOutline first: before that every field is null and get returns null. Each
 * Outline carries a two-value size plus several six-value arrays, and products that set only some
 * arrays keep the zero-filled defaults for the rest. Lookups return the shared instance itself, so
 * any change to its arrays is seen by every later lookup of that code.
 */
package tw.com.valreto.valreto.models;

public class OutlineInfo {

    /**
     * Each field stays null until initOutline assigns it, and every later initOutline call
     * replaces it with a new object; references taken earlier keep pointing at the old one.
     */
    public static Outline photo;
    public static Outline photoS;
    public static Outline sanrio;
    public static Outline sanrioS;
    public static Outline calendar1;
    public static Outline calendar2;
    public static Outline calendar3;
    public static Outline magnet;
    public static Outline book2;
    public static Outline book3;
    public static Outline book4;
    public static Outline book5;
    public static Outline book6;
    public static Outline book8;
    public static Outline keychain;
    public static Outline photosticker;
    public static Outline canvas;
    public static Outline canvas2;
    public static Outline canvas3;
    public static Outline canvas4;
    public static Outline canvas5;
    public static Outline canvas6;
    public static Outline canvas7;
    public static Outline canvas8;
    public static Outline note1;
    public static Outline photoM;

    /**
     * Resolves the code with a String switch, so a null code throws NullPointerException before
     * any case is tested. Matching is exact and case-sensitive, so "Photo" is not "photo" and
     * falls to the default.
     */
    public static Outline get(String productCode){
        Outline outline;
        switch(productCode){
            case "photo":
                outline = photo;
                break;
            case "photoS":
                outline = photoS;
                break;
            case "sanrio":
                outline = sanrio;
                break;
            case "sanrioS":
                outline = sanrioS;
                break;
            // calendar4 has no field of its own and returns the very same instance as calendar1,
            // whose size is 488 by 614.
            case "calendar1":
            case "calendar4":
                outline = calendar1;
                break;
            case "calendar2":
                outline = calendar2;
                break;
            case "calendar3":
                outline = calendar3;
                break;
            case "magnet":
                outline = magnet;
                break;
            case "book2":
                outline = book2;
                break;
            case "book3":
                outline = book3;
                break;
            case "book4":
                outline = book4;
                break;
            case "book5":
                outline = book5;
                break;
            case "book6":
                outline = book6;
                break;
            case "book8":
                outline = book8;
                break;
            case "keychain":
                outline = keychain;
                break;
            case "photosticker":
                outline = photosticker;
                break;
            case "canvas":
                outline = canvas;
                break;
            case "canvas2":
                outline = canvas2;
                break;
            case "canvas3":
                outline = canvas3;
                break;
            case "canvas4":
                outline = canvas4;
                break;
            case "canvas5":
                outline = canvas5;
                break;
            case "canvas6":
                outline = canvas6;
                break;
            case "canvas7":
                outline = canvas7;
                break;
            case "canvas8":
                outline = canvas8;
                break;
            case "note1":
                outline = note1;
                break;
            case "photoM":
                outline = photoM;
                break;
            // Any unlisted code gets the photo outline rather than null, so from the result alone
            // a caller cannot tell an unknown code from a real photo lookup.
            default:
                outline = photo;
                break;
        }

        return outline;
    }

    /**
     * A plain mutable record whose arrays all start zero-filled, so an unset region reads as zeros
     * rather than null. In every array initOutline fills, the fifth and sixth values repeat
     * outlineSize. The first plus third value also stays within the fifth, and the second plus
     * fourth within the sixth: photo's landscape entry gives 32+576=608 ≤ 640 and 125+388=513 ≤
     * 640.
     */
    public static class Outline{
        /**
         * Every product in initOutline uses 640 by 640 except the calendars (488 wide, 614 or 640
         * high) and book2 (548 by 510).
         */
        public int[] outlineSize = {0,0};
        public int[] outlineImgL = {0,0,0,0,0,0};
        /**
         * For the photo-style products the P array repeats the L array with the third and fourth
         * values swapped; in photo, 576,388 becomes 388,576.
         */
        public int[] outlineImgP = {0,0,0,0,0,0};
        public int[] outlineImg = {0,0,0,0,0,0};
        public int[] outlineImgCover = {0,0,0,0,0,0};
        public int[] outlineImgPageR = {0,0,0,0,0,0};
        public int[] outlineImgPageL = {0,0,0,0,0,0};
        public int[] outlineImgBack = {0,0,0,0,0,0};
    }

    /**
     * Must run before get. It allocates new Outline objects on each call instead of resetting the
     * existing ones, so repeated calls discard any changes made to earlier instances through get.
     */
    public static void initOutline(){
        photo = new Outline();
        photo.outlineSize = new int[]{640, 640};
        photo.outlineImgL = new int[]{32, 125, 576, 388, 640, 640};
        photo.outlineImgP = new int[]{126, 31, 388, 576, 640, 640};

        photoS = new Outline();
        photoS.outlineSize = new int[]{640, 640};
        photoS.outlineImgL = new int[]{21, 95, 598, 448, 640, 640};
        photoS.outlineImgP = new int[]{97, 19, 448, 598, 640, 640};

        sanrio = new Outline();
        sanrio.outlineSize = new int[]{640, 640};
        sanrio.outlineImgL = new int[]{32, 125, 576, 388, 640, 640};
        sanrio.outlineImgP = new int[]{126, 31, 388, 576, 640, 640};

        sanrioS = new Outline();
        sanrioS.outlineSize = new int[]{640, 640};
        sanrioS.outlineImgL = new int[]{21, 95, 598, 448, 640, 640};
        sanrioS.outlineImgP = new int[]{97, 19, 448, 598, 640, 640};

        // The calendars set only outlineImg besides the size; calendar2 and calendar3 hold
        // identical values but are separate objects, so editing one leaves the other unchanged.
        calendar1 = new Outline();
        calendar1.outlineSize = new int[]{488, 614};
        calendar1.outlineImg = new int[]{9, 26, 470, 533, 488, 614};

        calendar2 = new Outline();
        calendar2.outlineSize = new int[]{488, 640};
        calendar2.outlineImg = new int[]{9, 26, 470, 533, 488, 640};

        calendar3 = new Outline();
        calendar3.outlineSize = new int[]{488, 640};
        calendar3.outlineImg = new int[]{9, 26, 470, 533, 488, 640};

        magnet = new Outline();
        magnet.outlineSize = new int[]{640, 640};

        // Books fill the four cover and page arrays instead of outlineImg. In book2 the right-page
        // and left-page arrays share 470,470 as third and fourth values and differ only in the
        // first, 13 versus 66.
        book2 = new Outline();
        book2.outlineSize = new int[]{548, 510};
        book2.outlineImgCover = new int[]{5, 20, 504, 470, 548, 510};
        book2.outlineImgPageR = new int[]{13, 20, 470, 470, 548, 510};
        book2.outlineImgPageL = new int[]{66, 20, 470, 470, 548, 510};
        book2.outlineImgBack = new int[]{67, 20, 466, 470, 548, 510};

        book3 = new Outline();
        book3.outlineSize = new int[]{640, 640};
        book3.outlineImgCover = new int[]{51, 85, 504, 470, 640, 640};
        book3.outlineImgPageR = new int[]{85, 85, 470, 470, 640, 640};
        book3.outlineImgPageL = new int[]{85, 85, 470, 470, 640, 640};
        book3.outlineImgBack = new int[]{85, 85, 470, 470, 640, 640};

        book4 = new Outline();
        book4.outlineSize = new int[]{640, 640};
        book4.outlineImgCover = new int[]{51, 85, 504, 470, 640, 640};
        book4.outlineImgPageR = new int[]{85, 85, 470, 470, 640, 640};
        book4.outlineImgPageL = new int[]{85, 85, 470, 470, 640, 640};
        book4.outlineImgBack = new int[]{85, 85, 470, 470, 640, 640};

        // book5 and book6 set only the two page arrays, so a lookup of either reads all-zero cover
        // and back arrays.
        book5 = new Outline();
        book5.outlineSize = new int[]{640, 640};
        book5.outlineImgPageR = new int[]{127, 58, 386, 545, 640, 640};
        book5.outlineImgPageL = new int[]{127, 58, 386, 545, 640, 640};

        book6 = new Outline();
        book6.outlineSize = new int[]{640, 640};
        book6.outlineImgPageR = new int[]{85, 85, 470, 470, 640, 640};
        book6.outlineImgPageL = new int[]{85, 85, 470, 470, 640, 640};

        book8 = new Outline();
        book8.outlineSize = new int[]{640, 640};
        book8.outlineImgCover = new int[]{51, 85, 504, 470, 640, 640};
        book8.outlineImgPageR = new int[]{85, 85, 470, 470, 640, 640};
        book8.outlineImgPageL = new int[]{85, 85, 470, 470, 640, 640};
        book8.outlineImgBack = new int[]{85, 85, 470, 470, 640, 640};

        // Like magnet, keychain sets only its size and keeps every region array at zero.
        keychain = new Outline();
        keychain.outlineSize = new int[]{640, 640};

        photosticker = new Outline();
        photosticker.outlineSize = new int[]{640, 640};
        photosticker.outlineImg = new int[]{78, 201, 485, 236, 640, 640};

        // canvas through canvas8, apart from canvas7, set only the size; all their region arrays
        // stay at the zero defaults.
        canvas = new Outline();
        canvas.outlineSize = new int[]{640, 640};

        canvas2 = new Outline();
        canvas2.outlineSize = new int[]{640, 640};

        canvas3 = new Outline();
        canvas3.outlineSize = new int[]{640, 640};

        canvas4 = new Outline();
        canvas4.outlineSize = new int[]{640, 640};

        canvas5 = new Outline();
        canvas5.outlineSize = new int[]{640, 640};

        canvas6 = new Outline();
        canvas6.outlineSize = new int[]{640, 640};

        canvas7 = new Outline();
        canvas7.outlineSize = new int[]{640, 640};
        canvas7.outlineImg = new int[]{108, 118, 423, 423, 640, 640};

        canvas8 = new Outline();
        canvas8.outlineSize = new int[]{640, 640};

        // note1 gives each of the four cover and page arrays its own values; the left and right
        // page arrays differ only in the first value, 124 versus 329.
        note1 = new Outline();
        note1.outlineSize = new int[]{640, 640};
        note1.outlineImgCover = new int[]{110, 40, 420, 560, 640, 640};
        note1.outlineImgPageR = new int[]{329, 40, 186, 560, 640, 640};
        note1.outlineImgPageL = new int[]{124, 40, 186, 560, 640, 640};
        note1.outlineImgBack = new int[]{124, 40, 391, 560, 640, 640};

        photoM = new Outline();
        photoM.outlineSize = new int[]{640, 640};
        photoM.outlineImgL = new int[]{32, 138, 576, 362, 640, 640};
        photoM.outlineImgP = new int[]{139, 31, 362, 576, 640, 640};
    }

}
