/*
 * Holds the product catalog and the current product selection, all as static state. initProducts
 * rebuilds the products list from hard-coded entries, each carrying pricing numbers, count limits,
 * input image sizes, manual images and an introduction made of IntroElement rows. A selection goes
 * through setCurProductWithProductId, then setNewCurProduct, then getId, then setCurProduct. An
 * index into productIds and newProducts fills newCurProduct, its product_id is matched against the
 * catalog productId, and a match copies that catalog entry into curProduct. curProduct and
 * newCurProduct are single shared objects changed in place, so readers see whichever selection ran
 * last.
 */
package tw.com.valreto.valreto.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member outside the nested types is static, so all state here is process-wide and shared by
 * every caller. Nothing in this class creates a ProductInfo instance.
 */
public class ProductInfo {

    /**
     * Three parallel arrays that are read by the same index. Every manual built in initProducts
     * gets arrays of equal length: one entry sized 640 by 1200, or all three empty for the magnet,
     * keychain, photosticker and note1 entries. Pairing image[i] with width[i] and height[i]
     * depends on keeping those lengths equal.
     */
    public static class ImageInfo {
        public String[] image;
        public int[] width;
        public int[] height;
    }

    /**
     * Inclusive count bounds for a product. In every catalog entry min is no larger than max. The
     * two are equal for fixed-count products: calendar entries at 29, 13 or 15, book5 at 52 and
     * note1 at 4.
     */
    public static class Limit {
        public int min;
        public int max;
    }

    /**
     * Every catalog entry sets longSize larger than shortSize. The pairs used are 1200/700 for
     * photos, 1350/960 for calendars, 800/640 for magnet, keychain and photosticker, 1600/960 for
     * books, and 1200/800 for canvases and note1.
     */
    public static class InputSize {
        public int longSize;
        public int shortSize;
    }

    /**
     * One row of a product introduction. In the catalog, type 0 rows hold an asset image path,
     * type 1 rows hold a text line that may carry inline font and size tags, and type 2 rows are
     * the ones marked divider, with content made of two comma-separated parts. A row built without
     * setting a field keeps the defaults below: empty content, type 0, zero padding, zero margin
     * and zero kern.
     */
    public static class IntroElement {
        public String content = "";
        public int type = 0;
        /**
         * A two-element array, for example {4.7f, 4.7f}. Both constructors replace this default
         * with the array reference passed in, storing it without a copy. The catalog passes a new
         * array literal for every row, so no two rows share one array.
         */
        public float[] paddingH = {0, 0};
        public float marginV = 0;
        public float kern = 0;

        /**
         * The four-argument form leaves kern at its default of 0. The catalog uses it for every
         * image row, every divider row and a few text rows, such as the three sub-heading lines of
         * canvas7.
         */
        public IntroElement(String content, int type, float[] paddingH, float marginV) {
            this.content = content;
            this.content = content;
            this.type = type;
            this.paddingH = paddingH;
            this.marginV = marginV;
        }

        /**
         * Same as the four-argument form, plus kern. The catalog passes kern values of 4, 3, 2 and
         * 1.5, and uses this form for most text rows of canvas5, canvas6 and canvas7.
         */
        public IntroElement(String content, int type, float[] paddingH, float marginV, float kern) {
            this.content = content;
            this.content = content;
            this.type = type;
            this.paddingH = paddingH;
            this.marginV = marginV;
            this.kern = kern;
        }
    }

    /**
     * Pricing numbers per product. The catalog follows three patterns. Per-item entries have
     * baseNum 0, basePrice 0, addNum 1 and the unit price in addPrice. Fixed-count entries have
     * addNum 0, addPrice 0 and a baseNum equal to their limit min and max. Books combine a base
     * count and price with a step of addNum items at addPrice. discountMode and discount are 0 in
     * every catalog entry.
     */
    public static class Price {
        public int baseNum;
        public float basePrice;
        public int addNum;
        public float addPrice;
        public int discountMode;
        public float discount;
        public int discountBase;
        /**
         * suggestNum defaults to 0, and initProducts sets it only for book3, to 50. discountShow
         * and discountInfo keep their defaults in every catalog entry.
         */
        public int suggestNum = 0;
        public int discountShow = 0;
        public String discountInfo = "";
    }

    /**
     * A pair of display strings. The price is held as text, not as a number, so no arithmetic is
     * done on it here.
     */
    public static class BorderPriceItem {
        public String info = "";
        public String price = "";
    }

    /**
     * One record type serves two sets of data. The catalog built by initProducts fills id,
     * productId, the names, pricing, limits and assets. The newProducts and newCurProduct path
     * uses product_id, title, photo_product, the price texts and index. productId and product_id
     * are separate fields, and setNewCurProduct bridges them by passing product_id to getId, which
     * compares it with productId.
     */
    public static class Product {
        /**
         * For each catalog entry this equals its position in products, from 0 to 26. That position
         * is also what getId returns, so the two agree only while initProducts adds entries in id
         * order.
         */
        public int id;
        /**
         * Unique across all 27 catalog entries. getId compares against this field and stops at the
         * first match.
         */
        public int productId;
        public Price price;
        public String group;
        public String nameShort;
        public String nameS;
        public String nameL;
        /**
         * Never null on a catalog entry. The photo-type entries, book2 and canvas8 get zero-length
         * arrays, so code that iterates over it needs no null check after setCurProduct.
         */
        public IntroElement[] productIntroduction;
        public ImageInfo manual;
        public String detail;
        public String deliver;
        public String description;
        public String image;
        public Limit limit;
        public InputSize inputSize;
        /**
         * false in every catalog entry, so setCurProduct always leaves AppInfo.filterEnable false
         * for these products.
         */
        public boolean filterEnable;

        /**
         * These fields are filled on entries of newProducts and copied into newCurProduct by
         * setNewCurProduct. index records the position in newProducts that the copy came from.
         */
        public String title;
        public int photo_product;
        public int product_id;
        public String price_text;
        public String del_price_text;
        public int index;

        /**
         * These fields are not written by any method here. border and borderPrice are created
         * empty for each instance, so callers can append without a null check. badgeType starts at
         * -1 rather than 0, and the three String fields from media_url on start null.
         */
        public String productText = "";
        public int badgeType = -1;
        public String media_url;
        public String badge_text;
        public String badge_color;
        public ArrayList<String> border = new ArrayList<>();
        public ArrayList<BorderPriceItem> borderPrice = new ArrayList<>();


        public int infoType;
        public String info;
    }

    /**
     * The flattened view of the current product, filled by setCurProduct. Some names differ from
     * Product: productName takes nameL, productNameS takes nameS, and sizeLimit takes inputSize.
     * price, limit, manual and productIntroduction receive the catalog entry's own objects rather
     * than copies.
     */
    public static class ProductSimple {
        public int id;
        public int productId;
        public int variant_id;
        public String variant_name;
        public Price price;
        /**
         * setCurProduct resets this to 0 on every selection, so a page position never carries over
         * from the previous product.
         */
        public int pageNum;
        public String group;
        public String productName;
        public String productNameS;
        public String nameShort;
        public IntroElement[] productIntroduction;
        public ImageInfo manual;
        public Limit limit;
        public InputSize sizeLimit;
    }

    public static class CategoryList {
        public int categoryId;
        public int c_id;
        public String c_name;
    }

    public static class SlideShow {
        public int s_id;
        public int[] aspect;
        public int[] aspect_i;
        public String url;
        public String dest_url;
        public int type;
    }

    /**
     * The catalog list, filled by initProducts. It is empty before the first call, so getId
     * returns -1 and setCurProduct throws IndexOutOfBoundsException until initProducts has run.
     * initProducts assigns a new list, so a reference taken before that call keeps the old list.
     */
    public static ArrayList<Product> products = new ArrayList<Product>();
    /**
     * newProducts and productIds are used as parallel lists. setCurProductWithProductId takes an
     * index from productIds and setNewCurProduct reads newProducts at that same index, so the two
     * must stay the same length and in the same order.
     */
    public static ArrayList<Product> newProducts = new ArrayList<Product>();
    public static ArrayList<Integer> productIds = new ArrayList<Integer>();
    public static ArrayList<CategoryList> categoryLists = new ArrayList<CategoryList>();
    public static ArrayList<SlideShow> slideShows = new ArrayList<SlideShow>();
    /**
     * Unlike the lists above, this has no initializer, so it stays null until something assigns
     * it.
     */
    public static HashMap<String, String> availableProduct;

    /**
     * Both objects are created once when the class initializes and then changed in place on every
     * selection. Until the first selection, their reference fields are null and numeric fields are
     * 0, apart from the Product defaults (badgeType -1, empty lists, empty productText).
     */
    public static ProductSimple curProduct = new ProductSimple();
    public static Product newCurProduct = new Product();

    /**
     * Manual image paths used by several catalog entries. They are package-private, so only code
     * in this package can read them directly.
     */
    static String photoManualImage = "/android_asset/manual/image_preview_manual_valreto.png";
    static String calendarManualImage = "/android_asset/manual/calendar_preview_manual_valreto.png";
    static String bookManualImage = "/android_asset/manual/image_preview_book_manual_valreto.png";

    public static String slogan = "";
    public static String slogan_url = "";

    /**
     * Linear scan of products that returns the list index of the first entry whose productId
     * matches, or -1 when none does or the list is empty. For example, productId 3 returns 5, the
     * book3 entry. The result is a list position, not a productId, and it is the id that
     * setCurProduct expects.
     */
    public static int getId(int productId) {
        int id = -1;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).productId == productId) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Selects a product by product_id and not by list position. indexOf boxes the int to Integer
     * and compares with equals, so it matches by value and yields -1 when the id is absent.
     */
    public static void setCurProductWithProductId(int product_id) {
        int index = productIds.indexOf(product_id);
        // Set before the call so that, when indexOf found nothing, setNewCurProduct still passes
        // the requested id to getId. For example, product_id 31 absent from productIds gives index
        // -1, getId(31) returns 1, and curProduct is filled from the photoS entry.
        newCurProduct.product_id = product_id;
        setNewCurProduct(index);
    }

    /**
     * index must be -1 or a valid position in newProducts. Any other negative number, or one past
     * the end, makes newProducts.get throw IndexOutOfBoundsException.
     */
    public static void setNewCurProduct(int index) {
        // Only -1 skips the copy. In that case newCurProduct keeps its current title, prices and
        // index, and only the product_id already set by the caller is used.
        if (index != -1) {
            newCurProduct.index = index;
            Product product = newProducts.get(index);
            // Replaces whatever product_id the caller set with the entry's own value, so the getId
            // lookup below always uses the selected entry's id.
            newCurProduct.product_id = product.product_id;
            newCurProduct.title = product.title;
            newCurProduct.photo_product = product.photo_product;
            newCurProduct.price_text = product.price_text;
            newCurProduct.del_price_text = product.del_price_text;
        }

        // Links the two id sets: the product_id from newProducts is searched for among the catalog
        // productId values.
        int id = getId(newCurProduct.product_id);
        if(id >= 0){
            // A catalog match copies the full entry, including price, limits, manual, introduction
            // and the filter flag.
            setCurProduct(id);
        } else {
            // Without a catalog match, only productId and productName change. price, limit,
            // manual, group, sizeLimit and pageNum keep whatever the previous selection left, or
            // null and 0 if there was none, and AppInfo.filterEnable is not touched.
            curProduct.productId = newCurProduct.product_id;
            curProduct.productName = newCurProduct.title;
        }
        // Runs after both branches, so nameShort always ends up as the newProducts title,
        // replacing the catalog nameShort that setCurProduct just copied. When the title was never
        // set, nameShort becomes null.
        curProduct.nameShort = newCurProduct.title;
        // Gives one product_id a fixed display name. This check must stay after the assignment
        // above, or the title would overwrite it.
        if (newCurProduct.product_id == 10017) {
            curProduct.nameShort = "2021公版Hello Kitty桌曆";
        }
    }

    /**
     * Precondition: 0 <= id < products.size(), otherwise get throws IndexOutOfBoundsException. id
     * is a list position such as a getId result, not a productId.
     */
    public static void setCurProduct(int id) {
        curProduct.id = id;
        Product product = products.get(id);
        curProduct.productId = product.productId;
        // Assigns references, not copies. A change made through curProduct.price, limit, manual,
        // sizeLimit or the introduction array also changes the catalog entry, until initProducts
        // replaces it.
        curProduct.price = product.price;
        curProduct.limit = product.limit;
        curProduct.productIntroduction = product.productIntroduction;
        curProduct.manual = product.manual;
        curProduct.group = product.group;
        curProduct.productName = product.nameL;
        curProduct.productNameS = product.nameS;
        curProduct.nameShort = product.nameShort;
        curProduct.sizeLimit = product.inputSize;
        curProduct.pageNum = 0;
        // An AND of the global flag and the product flag. Because every catalog entry has
        // filterEnable false, the result is false whatever AppInfo.filterEnableAll holds.
        AppInfo.filterEnable = AppInfo.filterEnableAll && (product.filterEnable);
    }

    /**
     * Builds the catalog from scratch. Each block creates a new Product and Price, sets every
     * field, creates new ImageInfo, Limit and InputSize objects, and adds the entry. Each entry's
     * id equals the order of its add call, so inserting a block in the middle shifts the positions
     * of the later entries away from their id values unless they are renumbered. Calling this
     * again leaves no duplicates, but curProduct may still hold objects from the previous build.
     */
    public static void initProducts() {

        // A new list rather than clear(), so each call starts empty and later entries never stack
        // onto an old list.
        products = new ArrayList<Product>();

        //photo
        Product tmpProduct = new Product();
        // Entry 0, productId 0, nameL photo. Per-photo pricing: baseNum and basePrice 0, addNum 1,
        // addPrice 3. discountBase 200 is shared by all five GROUP_PHOTO entries, while every
        // other entry uses 1.
        Price tmpPrice = new Price();
        tmpProduct.id = 0;
        tmpProduct.productId = 0;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 3;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 200;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_PHOTO";
        tmpProduct.nameShort = "4x6吋相片";
        tmpProduct.nameS = "照片";
        tmpProduct.nameL = "photo";
        // '\n' is a char, but because the left operand is already a String, + appends it as a line
        // break instead of adding numbers. The last line keeps a %s placeholder rather than a
        // literal price.
        tmpProduct.detail = "4x6吋相片" + '\n' + "15.2x10.1公分" + '\n' + "照片每張" + "%s" + "元";
        tmpProduct.deliver = "1-4上班日出貨";
        tmpProduct.description = "頂級珍珠版面相紙 多種邊框可供挑選";
        tmpProduct.image = "/android_asset/product/product_photo.png";
        // These three objects must exist before the manual, limit and inputSize fields are set
        // below, since those lines dereference them and would throw NullPointerException
        // otherwise.
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[0];
        tmpProduct.manual.image = new String[]{photoManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        // Photo entries accept 12 to 999 items, the widest range in the catalog.
        tmpProduct.limit.min = 12;
        tmpProduct.limit.max = 999;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 700;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);


        tmpProduct = new Product();
        // Entry 1, productId 31, nameL photoS. It has the same pricing, limits, input size and
        // manual as entry 0 and differs only in ids, names, text and product image.
        tmpPrice = new Price();
        tmpProduct.id = 1;
        tmpProduct.productId = 31;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 3;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 200;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_PHOTO";
        tmpProduct.nameShort = "3x4吋小卡";
        tmpProduct.nameS = "小卡";
        tmpProduct.nameL = "photoS";
        tmpProduct.detail = "3x4吋幸福小卡" + '\n' + "10.1x7.6公分" + '\n' + "照片每張" + "%s" + "元";
        tmpProduct.deliver = "1-4上班日出貨";
        tmpProduct.description = "頂級珍珠版面相紙 多種邊框可供挑選";
        tmpProduct.image = "/android_asset/product/product_nusquare.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[0];
        tmpProduct.manual.image = new String[]{photoManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 12;
        tmpProduct.limit.max = 999;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 700;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //calendar
        tmpProduct = new Product();
        // Entry 2, productId 20, nameL calendar1, a fixed-count product. baseNum 29 matches limit
        // min and max of 29, and addNum and addPrice are 0, so the count cannot vary from the 29
        // priced at basePrice 249.
        tmpPrice = new Price();
        tmpProduct.id = 2;
        tmpProduct.productId = 20;
        tmpPrice.baseNum = 29;
        tmpPrice.basePrice = 249;
        tmpPrice.addNum = 0;
        tmpPrice.addPrice = 0;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CALENDAR";
        tmpProduct.nameShort = "雪銅卡桌曆-經典";
        tmpProduct.nameS = "桌曆A";
        tmpProduct.nameL = "calendar1";
        tmpProduct.detail = "晒幸福桌曆A" + '\n' + "滑面雪銅卡款" + '\n' + "15x19.5公分" + '\n' + "雙面14個月" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "5-8上班日出貨";
        tmpProduct.description = "精緻雙面製作 含封面14個月可放29張照片" + '\n' + "牛皮紙底座";
        tmpProduct.image = "/android_asset/product/product_calendar1.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();
        // Two image rows built with the four-argument constructor, with zero padding, zero margin
        // and kern 0.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/calendar1/calendar_intro1_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/calendar1/calendar_intro2_640x1150.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{calendarManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 29;
        tmpProduct.limit.max = 29;
        // Calendar entries use 1350 by 960, distinct from the 1600 by 960 used by books.
        tmpProduct.inputSize.longSize = 1350;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        tmpProduct = new Product();
        // Entry 3, productId 33, nameL magnet. Per-item pricing at addPrice 59 with discountBase
        // 1, allowing 1 to 100 items.
        tmpPrice = new Price();
        tmpProduct.id = 3;
        tmpProduct.productId = 33;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 59;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_MAGNET";
        tmpProduct.nameShort = "造型磁鐵";
        tmpProduct.nameS = "磁鐵";
        tmpProduct.nameL = "magnet";
        tmpProduct.detail = "造型磁鐵" + '\n' + "約3.7~7.5公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "1-4上班日出貨";
        tmpProduct.description = "超高清全彩製作 色彩亮麗 強力磁鐵 吸力特強";
        tmpProduct.image = "/android_asset/product/product_magnet.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/magnet/magnet_intro_640x1000.jpg", 0, new float[]{0, 0}, 0),
        };
        // Empty arrays rather than null keep the three manual arrays the same length (zero), so
        // index-based reads stay consistent.
        tmpProduct.manual.image = new String[]{};
        tmpProduct.manual.width = new int[]{};
        tmpProduct.manual.height = new int[]{};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 800;
        tmpProduct.inputSize.shortSize = 640;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //book2
        tmpProduct = new Product();
        // Entry 4, productId 2, nameL book2. baseNum 26 at basePrice 849 with steps of addNum 4 at
        // addPrice 100. Limits 26 to 42 span (42 - 26) / 4 = 4 steps. The description also carries
        // a %s placeholder.
        tmpPrice = new Price();
        tmpProduct.id = 4;
        tmpProduct.productId = 2;
        tmpPrice.baseNum = 26;
        tmpPrice.basePrice = 849;
        tmpPrice.addNum = 4;
        tmpPrice.addPrice = 100;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_BOOK";
        tmpProduct.nameShort = "婚紗寫真本";
        tmpProduct.nameS = "婚紗寫真本";
        tmpProduct.nameL = "book2";
        // The detail is split across two source lines, but the + joins them into one string that
        // ends with the %s line.
        tmpProduct.detail = "婚紗寫真本" + '\n' + "20.5x20.5公分" + '\n' + "紙厚約1mm" + '\n'
                + "26頁 售價%s元";
        tmpProduct.deliver = "5-10上班日出貨";
        tmpProduct.description = "婚紗相本等級 最佳影像品質 每頁覆膜更耐久"+'\n'
                +"質感霧膜硬殼封面 跨頁攤平無接縫"+'\n'
                +"手作細膩圓角刀工 厚實手工質感"+'\n'
                +"頁數最少24頁 每加4頁%s元";
        tmpProduct.image = "/android_asset/product/product_book2.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // An empty array initializer, the same zero-length result as new IntroElement[0].
        tmpProduct.productIntroduction = new IntroElement[]{
        };

        tmpProduct.manual.image = new String[]{bookManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        // min equals baseNum 26, and max 42 sits exactly four addNum steps above it.
        tmpProduct.limit.min = 26;
        tmpProduct.limit.max = 42;
        tmpProduct.inputSize.longSize = 1600;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //book3
        tmpProduct = new Product();
        // Entry 5, productId 3, nameL book3. baseNum 34 at 349 with steps of 8 at 60. Limits 34 to
        // 162 give (162 - 34) / 8 = 16 steps. It is the only entry with suggestNum set, to 50,
        // which lies between min and max.
        tmpPrice = new Price();
        tmpProduct.id = 5;
        tmpProduct.productId = 3;
        tmpPrice.baseNum = 34;
        tmpPrice.basePrice = 349;
        tmpPrice.addNum = 8;
        tmpPrice.addPrice = 60;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpPrice.suggestNum = 50;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_BOOK";
        tmpProduct.nameShort = "精裝相片書";
        tmpProduct.nameS = "精裝相片書";
        tmpProduct.nameL = "book3";
        tmpProduct.detail = "精裝相片書" + '\n' + "18.5x18.5公分" + '\n' + "紙厚約0.1mm" + '\n'
                + "34頁 售價%s元";
        tmpProduct.deliver = "5-10上班日出貨";
        tmpProduct.description = "晶鑽亮彩硬殼封面 內頁採頂級銅版紙"+'\n'
                +"價格最實惠 可放最多頁數"+'\n'
                +"頁數最少32頁 每加8頁%s元";
        tmpProduct.image = "/android_asset/product/product_book3.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // Two full-width image rows, with zero padding and margin.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/book3/book3_intro1_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book3/book3_intro2_640x736.jpg", 0, new float[]{0, 0}, 0),
        };

        tmpProduct.manual.image = new String[]{bookManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 34;
        tmpProduct.limit.max = 162;
        tmpProduct.inputSize.longSize = 1600;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //book4
        tmpProduct = new Product();
        // Entry 6, productId 4, nameL book4. baseNum 26 at 449 with steps of 4 at 60. Limits 26 to
        // 62 give (62 - 26) / 4 = 9 steps.
        tmpPrice = new Price();
        tmpProduct.id = 6;
        tmpProduct.productId = 4;
        tmpPrice.baseNum = 26;
        tmpPrice.basePrice = 449;
        tmpPrice.addNum = 4;
        tmpPrice.addPrice = 60;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_BOOK";
        tmpProduct.nameShort = "晶鑽寫真本";
        tmpProduct.nameS = "晶鑽寫真本";
        tmpProduct.nameL = "book4";
        tmpProduct.detail = "晶鑽寫真本" + '\n' + "18.5x18.5公分" + '\n' + "紙厚約0.6mm" + '\n'
                + "26頁 售價%s元";
        tmpProduct.deliver = "5-10上班日出貨";
        tmpProduct.description = "晶鑽亮彩硬殼封面 每頁晶鑽覆膜"+'\n'
                +"厚磅卡紙 質感超越銅版紙 跨頁攤平無接縫"+'\n'
                +"頁數最少24頁 每加4頁%s元";
        tmpProduct.image = "/android_asset/product/product_book4.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // Three image rows, all built with the four-argument constructor.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/book4/book4_intro1_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book4/book4_intro2_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book4/book4_intro3_640x230.jpg", 0, new float[]{0, 0}, 0),
        };

        tmpProduct.manual.image = new String[]{bookManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 26;
        tmpProduct.limit.max = 62;
        tmpProduct.inputSize.longSize = 1600;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);


        //book5
        tmpProduct = new Product();
        // Entry 7, productId 5, nameL book5, a fixed count of 52. baseNum, limit min and limit max
        // are all 52 and addNum is 0, so only basePrice 249 applies.
        tmpPrice = new Price();
        tmpProduct.id = 7;
        tmpProduct.productId = 5;
        tmpPrice.baseNum = 52;
        tmpPrice.basePrice = 249;
        tmpPrice.addNum = 0;
        tmpPrice.addPrice = 0;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_BOOK";
        tmpProduct.nameShort = "相片手札本";
        tmpProduct.nameS = "相片手札本";
        tmpProduct.nameL = "book5";
        // The detail uses the plain "%s元" form instead of "%s" + "元"; both concatenate to the same
        // characters.
        tmpProduct.detail = "相片手札本" + '\n' + "13 x 18.3 公分" + '\n' + "固定50頁" + '\n' + "選52張照片" + '\n' + "售價" + "%s元";
        tmpProduct.deliver = "5-8上班日出貨";
        tmpProduct.description = "筆記本隨身大小 固定50頁 可放52張照片"+'\n'
                +"質感霧膜封面 美術纸內頁 容易書寫不反光"+'\n'
                +"輕便平裝裝訂 新上市每本附贈書套";
        tmpProduct.image = "/android_asset/product/product_book5.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/book5/book5_intro_640x2101.jpg", 0, new float[]{0, 0}, 0),
        };

        tmpProduct.manual.image = new String[]{bookManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 52;
        tmpProduct.limit.max = 52;
        tmpProduct.inputSize.longSize = 1600;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //calendar new
        tmpProduct = new Product();
        // Entry 8, productId 19, nameL calendar2. Same shape as calendar1, a fixed 29 items, but
        // with basePrice 299 and its own image and introduction assets.
        tmpPrice = new Price();
        tmpProduct.id = 8;
        tmpProduct.productId = 19;
        tmpPrice.baseNum = 29;
        tmpPrice.basePrice = 299;
        tmpPrice.addNum = 0;
        tmpPrice.addPrice = 0;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CALENDAR";
        tmpProduct.nameShort = "桌曆B-象牙卡";
        tmpProduct.nameS = "桌曆B";
        tmpProduct.nameL = "calendar2";
        tmpProduct.detail = "晒幸福桌曆B" + '\n' + "厚磅象牙卡款" + '\n' + "15x20.8公分" + '\n' + "雙面14個月" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "5-8上班日出貨";
        tmpProduct.description = "雙面製作 影像柔和細緻 好書寫 含封面14個月"+'\n'
                +"可放29張照片 黑色霧膜底座";
        tmpProduct.image = "/android_asset/product/product_calendar2.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/calendar2/cal2_intro1_640x950.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/calendar2/cal2_intro2_640x1235.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{calendarManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 29;
        tmpProduct.limit.max = 29;
        tmpProduct.inputSize.longSize = 1350;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        // Entry 9, productId 32, nameL keychain. Per-item pricing at addPrice 69, with 1 to 100
        // items, 800 by 640 input and an empty manual, like the magnet entry.
        tmpProduct = new Product();
        tmpPrice = new Price();
        tmpProduct.id = 9;
        tmpProduct.productId = 32;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 69;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_KEYCHAIN";
        tmpProduct.nameShort = "照片鑰匙圈";
        tmpProduct.nameS = "照片鑰匙圈";
        tmpProduct.nameL = "keychain";
        tmpProduct.detail = "照片鑰匙圈" + '\n' + "約3~5公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "1-4上班日出貨";
        tmpProduct.description = "超高清全彩製作 色彩亮麗 彈力扣環 輕鬆串接";
        tmpProduct.image = "/android_asset/product/product_keychain.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/keychain/keychain_intro_640x1000.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{};
        tmpProduct.manual.width = new int[]{};
        tmpProduct.manual.height = new int[]{};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 800;
        tmpProduct.inputSize.shortSize = 640;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        // Entry 10, productId 22, nameL photosticker. Per-item pricing at addPrice 36. Its limits,
        // input size and empty manual match the magnet and keychain entries.
        tmpProduct = new Product();
        tmpPrice = new Price();
        tmpProduct.id = 10;
        tmpProduct.productId = 22;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 36;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_PHOTOSTICKER";
        tmpProduct.nameShort = "照片姓名貼";
        tmpProduct.nameS = "照片姓名貼";
        tmpProduct.nameL = "photosticker";
        tmpProduct.detail = "照片姓名貼" + '\n' + "1組選1張照片" + '\n' + "每組24張 售價" + "%s" + "元";
        tmpProduct.deliver = "2-6上班日出貨";
        tmpProduct.description = "影像品質大提升 多款邊框設計 輕鬆設計專屬照片姓名貼";
        tmpProduct.image = "/android_asset/product/product_photo_sticker.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/photosticker/photosticker_intro_640x1340.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{};
        tmpProduct.manual.width = new int[]{};
        tmpProduct.manual.height = new int[]{};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 800;
        tmpProduct.inputSize.shortSize = 640;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);


        //canvas new
        tmpProduct = new Product();
        // Entry 11, productId 50, nameL canvas, per-item at addPrice 299. The canvas entries
        // (canvas through canvas8) all share canvas_manual.jpg, 1 to 100 items and 1200 by 800
        // input.
        tmpPrice = new Price();
        tmpProduct.id = 11;
        tmpProduct.productId = 50;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 299;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "相紙無框畫";
        tmpProduct.nameS = "無框畫";
        tmpProduct.nameL = "canvas";
        tmpProduct.detail = "相紙無框畫" + '\n' + "20x20公分" + '\n' + "20x30公分" + '\n' + "厚度1.9公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "3-8上班日出貨";
        tmpProduct.description = "獨家專利設計,附特殊黏膠,直接黏貼,不用釘子掛鉤,不留痕跡,頂級婚紗相紙,最佳影像品質";
        tmpProduct.image = "/android_asset/product/product_canvas.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // Six image rows, each with zero padding and margin.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas/canvas_intro1_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas_intro2_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas_intro3_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas_intro4_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas_intro5_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas/canvas_intro6_640x916.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //note1
        tmpProduct = new Product();
        // Entry 12, productId 11, nameL note1, in GROUP_BOOK but a fixed count of 4. baseNum, min
        // and max are all 4 and addNum is 0, priced at basePrice 249. It uses the canvas-style
        // 1200 by 800 input and an empty manual.
        tmpPrice = new Price();
        tmpProduct.id = 12;
        tmpProduct.productId = 11;
        tmpPrice.baseNum = 4;
        tmpPrice.basePrice = 249;
        tmpPrice.addNum = 0;
        tmpPrice.addPrice = 0;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_BOOK";
        tmpProduct.nameShort = "筆記本";
        tmpProduct.nameS = "筆記本";
        tmpProduct.nameL = "note1";
        tmpProduct.detail = "寫真筆記本" + '\n' + "封面相紙輸出" + '\n' + "160頁固定內頁" + '\n' + "15x21.4公分" + '\n' + "售價 " + "%s" + "元";
        tmpProduct.deliver = "3-6上班日出貨";
        tmpProduct.description = "沖印相紙 最佳影像品質 封面封底及摺頁 可放4張照片 超實用160面方格內頁 可攤平線裝 書寫不卡卡 保證不掉頁 附書套 摺頁可夾小物";
        tmpProduct.image = "/android_asset/product/product_note.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/note/note_intro1_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/note/note_intro2_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/note/note_intro3_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/note/note_intro4_640x660.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{};
        tmpProduct.manual.width = new int[]{};
        tmpProduct.manual.height = new int[]{};
        tmpProduct.limit.min = 4;
        tmpProduct.limit.max = 4;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //婚紗相紙桌曆
        tmpProduct = new Product();
        // Entry 13, productId 18, nameL calendar3, a fixed 13 items at basePrice 249. baseNum, min
        // and max are all 13.
        tmpPrice = new Price();
        tmpProduct.id = 13;
        tmpProduct.productId = 18;
        tmpPrice.baseNum = 13;
        tmpPrice.basePrice = 249;
        tmpPrice.addNum = 0;
        tmpPrice.addPrice = 0;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CALENDAR";
        tmpProduct.nameShort = "婚紗相紙桌曆";
        tmpProduct.nameS = "婚紗相紙桌曆";
        tmpProduct.nameL = "calendar3";
        tmpProduct.detail = "婚紗相紙桌曆" + '\n' + "沖印相紙" + '\n' + "15x19.5公分" + '\n' + "單面12個月" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "3-6上班日出貨";
        tmpProduct.description = "沖印相紙 最佳影像品質 含封面 12個月可放 13張照片 厚磅黑色紋理底座";
        tmpProduct.image = "/android_asset/product/product_calendar3.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/calendar3/cal3_intro1_640x950.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/calendar3/cal3_intro2_640x1235.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{calendarManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 13;
        tmpProduct.limit.max = 13;
        tmpProduct.inputSize.longSize = 1350;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        // 油畫布無框畫
        tmpProduct = new Product();
        // Entry 14, productId 51, nameL canvas2, per-item at addPrice 449. It shares nameS with
        // several other canvas entries, so nameS (copied to curProduct.productNameS) does not
        // identify a product.
        tmpPrice = new Price();
        tmpProduct.id = 14;
        tmpProduct.productId = 51;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice =449;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "油畫布無框畫";
        tmpProduct.nameS = "無框畫";
        tmpProduct.nameL = "canvas2";
        tmpProduct.detail = "油畫布無框畫" + '\n' + "20x20公分" + '\n' + "20x30公分" + '\n' + "厚度1.9公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "3-8上班日出貨";
        tmpProduct.description = "獨家專利設計,不用釘子掛鉤,不傷牆壁,頂級亮面油畫布,色彩亮麗,全包覆無框設計,防潑水";
        tmpProduct.image = "/android_asset/product/product_canvas2.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas2/canvas2_intro1_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas2/canvas2_intro2_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas2/canvas2_intro3_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas2/canvas2_intro4_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas2/canvas2_intro5_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas2/canvas2_intro6_640x916.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //木框畫
        tmpProduct = new Product();
        // Entry 15, productId 52, nameL canvas3, per-item at addPrice 469, with a three-image
        // introduction.
        tmpPrice = new Price();
        tmpProduct.id = 15;
        tmpProduct.productId = 52;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice =469;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "木框畫";
        tmpProduct.nameS = "木框畫";
        tmpProduct.nameL = "canvas3";
        tmpProduct.detail = "木框畫" + '\n' + "20x20公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "3-8上班日出貨";
        tmpProduct.description = "最輕的木框畫,超輕量木頭,獨家專利設計,不用釘子,直接黏貼,牆壁不打洞,木框有鑽洞,也可掛釘子或圖釘上,頂級婚紗相紙,影像細緻(木頭紋路會有不同,為自然現象)";
        tmpProduct.image = "/android_asset/product/product_canvas3.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas3/canvas3_intro1_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas3/canvas3_intro2_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas3/canvas3_intro3_640x1014.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);


        //圈圈本
        tmpProduct = new Product();
        // Entry 16, productId 6, nameL book6. baseNum 20 at 249 with single-page steps (addNum 1)
        // at 7. Limits 20 to 50 allow 30 added pages. The description carries a %s placeholder for
        // the step price.
        tmpPrice = new Price();
        tmpProduct.id = 16;
        tmpProduct.productId = 6;
        tmpPrice.baseNum = 20;
        tmpPrice.basePrice = 249;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 7;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_BOOK";
        tmpProduct.nameShort = "圈圈本";
        tmpProduct.nameS = "圈圈本";
        tmpProduct.nameL = "book6";
        tmpProduct.detail = "圈圈本" + '\n' + "15.2x15.2公分" + '\n' + "20頁 售價" + "%s" + "元";
        tmpProduct.deliver = "2-6上班日出貨";
        tmpProduct.description = "相紙輸出 最佳影像品質 線圈裝訂 可翻轉攤平 頁數基本20頁 每加1頁%s元 最多可到50頁";
        tmpProduct.image = "/android_asset/product/product_book6.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/book6/book6_intro1_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book6/book6_intro2_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book6/book6_intro3_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book6/book6_intro4_640x646.jpg", 0, new float[]{0, 0}, 0),
        };

        tmpProduct.manual.image = new String[]{bookManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 20;
        tmpProduct.limit.max = 50;
        tmpProduct.inputSize.longSize = 1600;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        // 絲絨柔霧無框畫
        tmpProduct = new Product();
        // Entry 17, productId 53, nameL canvas4, per-item at addPrice 499. It has the longest
        // plain-image introduction, with eight image rows.
        tmpPrice = new Price();
        tmpProduct.id = 17;
        tmpProduct.productId = 53;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice =499;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "絲絨柔霧無框畫";
        tmpProduct.nameS = "無框畫";
        tmpProduct.nameL = "canvas4";
        tmpProduct.detail = "絲絨柔霧無框畫" + '\n' + "20x20公分" + '\n' + "20x30公分" + '\n' + "厚度1.9公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "3-8上班日出貨";
        tmpProduct.description = "絲絨霧面相紙輸出,高質感包邊,獨家專利設計,附特殊黏膠,不用釘子,不傷牆壁,藝術微噴,最佳影像品質";
        tmpProduct.image = "/android_asset/product/product_canvas4.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro1_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro2_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro3_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro4_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro5_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro6_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro7_640x1067.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/canvas4/canvas4_intro8_640x974.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //book8
        tmpProduct = new Product();
        // Entry 18, productId 8, nameL book8. baseNum 42 at 349 with steps of 8 at 50. Limits 42
        // to 162 give (162 - 42) / 8 = 15 steps.
        tmpPrice = new Price();
        tmpProduct.id = 18;
        tmpProduct.productId = 8;
        tmpPrice.baseNum = 42;
        tmpPrice.basePrice = 349;
        tmpPrice.addNum = 8;
        tmpPrice.addPrice = 50;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_BOOK";
        tmpProduct.nameShort = "平裝相片書";
        tmpProduct.nameS = "平裝相片書";
        tmpProduct.nameL = "book8";
        tmpProduct.detail = "平裝相片書" + '\n' + "21x21公分" + '\n' + "紙厚約0.1mm" + '\n' + "42頁 售價" + "%s" + "元";
        tmpProduct.deliver = "5-10上班日出貨";
        tmpProduct.description = "霧感軟皮封面 內頁採頂級銅版紙 價格最實惠"+'\n'
                +"基本40頁 可達160頁 每加8頁%s元";
        tmpProduct.image = "/android_asset/product/product_book8.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // Eight image rows, all with zero padding and margin.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro1_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro2_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro3_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro4_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro5_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro6_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro7_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/book8/book8_intro8_640x406.jpg", 0, new float[]{0, 0}, 0),
        };

        tmpProduct.manual.image = new String[]{bookManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 42;
        tmpProduct.limit.max = 162;
        tmpProduct.inputSize.longSize = 1600;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //sanrio 4x6照片
        tmpProduct = new Product();
        // Entry 19, productId 12, nameL sanrio. Same photo pattern as entry 0 (12 to 999 items,
        // discountBase 200, 1200 by 700 input), but addPrice is 4 instead of 3.
        tmpPrice = new Price();
        tmpProduct.id = 19;
        tmpProduct.productId = 12;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 4;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 200;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_PHOTO";
        tmpProduct.nameShort = "三麗鷗家族4x6吋照片";
        tmpProduct.nameS = "三麗鷗家族4x6吋照片";
        tmpProduct.nameL = "sanrio";
        tmpProduct.detail = "三麗鷗家族" + '\n' + "4x6吋相片沖印" + '\n' + "15.2x10.1公分" + '\n' + "照片每張" + "%s" + "元";
        tmpProduct.deliver = "1-4上班日出貨";
        tmpProduct.description = "Hello Kitty/蛋黃哥/美樂蒂等多種邊框，三麗鷗授權設計。頂級珍版面相紙。";
        tmpProduct.image = "/android_asset/product/product_sanrio.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[0];
        tmpProduct.manual.image = new String[]{photoManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 12;
        tmpProduct.limit.max = 999;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 700;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //sanrio 3x4小卡
        tmpProduct = new Product();
        // Entry 20, productId 13, nameL sanrioS. It matches entry 19 in price, limits, input size
        // and product image path and differs in ids, names and nameL.
        tmpPrice = new Price();
        tmpProduct.id = 20;
        tmpProduct.productId = 13;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 4;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 200;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_PHOTO";
        tmpProduct.nameShort = "三麗鷗家族3x4吋小卡";
        tmpProduct.nameS = "三麗鷗家族3x4吋小卡";
        tmpProduct.nameL = "sanrioS";
        tmpProduct.detail = "三麗鷗家族" + '\n' + "4x6吋相片沖印" + '\n' + "15.2x10.1公分" + '\n' + "照片每張" + "%s" + "元";
        tmpProduct.deliver = "1-4上班日出貨";
        tmpProduct.description = "Hello Kitty/蛋黃哥/美樂蒂等多種邊框，三麗鷗授權設計。頂級珍版面相紙。";
        tmpProduct.image = "/android_asset/product/product_sanrio.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[0];
        tmpProduct.manual.image = new String[]{photoManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 12;
        tmpProduct.limit.max = 999;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 700;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //方塊畫 無框畫
        tmpProduct = new Product();
        // Entry 21, productId 55, nameL canvas5, per-item at addPrice 449. Unlike the earlier
        // canvases, its introduction mixes image, text and divider rows.
        tmpPrice = new Price();
        tmpProduct.id = 21;
        tmpProduct.productId = 55;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice =449;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "方塊畫";
        tmpProduct.nameS = "無框畫";
        tmpProduct.nameL = "canvas5";
        tmpProduct.detail = "方塊畫" + '\n' + "20x20公分" + '\n' + "厚度1.9公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "3-8上班日出貨";
        tmpProduct.description = "側邊黑色或白色任選,絲絨霧面相紙,細膩影像質感,深邃消光霧面,獨家專利設計,附特殊黏膠,直接黏貼";
        tmpProduct.image = "/android_asset/product/product_canvas5.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // Layout order: a lead image with zero padding, two heading rows whose text is wrapped in
        // font and size tags (kern 4 and 2), three text lines, two images at marginV 7.2 then 2.2,
        // eight spec lines at kern 3, one divider with wider 38.6 padding, and four
        // image-plus-two-line groups. In each group the first line uses marginV 4.8 and the
        // second, whose bullet sits inside a font tag, uses marginV 2. A zero-padding image with a
        // four-line note follows, then six closing images at marginV 4.8 then 3.6.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_1_640x468.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.80N'>方塊畫</size></font>", 1, new float[]{4.7f, 4.7f} , 5 , 4),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.19N'>MESH無框畫 台灣獨家專利設計(*註)</size></font>", 1 , new float[]{4.7f, 4.7f} ,0,2),
                new IntroElement("10秒搞定：撕背膠→黏上牆 完成！"    , 1 , new float[]{4.7f, 4.7f} , 4, 3),
                new IntroElement("不傷牆壁：免釘子或掛鉤 牆壁不打洞"   , 1 , new float[]{4.7f, 4.7f} , 2, 3),
                new IntroElement("重複黏貼：位置黏歪了也可再調整(*註)" , 1 , new float[]{4.7f, 4.7f} , 2, 3),
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_2_640x419.jpg",0, new float[]{4.7f,4.7f} , 7.2f),
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_3_640x419.jpg",0, new float[]{4.7f,4.7f} , 2.2f),
                new IntroElement("20x20公分"   ,1, new float[]{4.7f,4.7f} , 4.3f, 3),
                new IntroElement("最佳立體感 厚度1.9公分" ,1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("側邊黑色或白色任選"    ,1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("絲絨霧面相紙 細膩影像質感", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("深邃消光霧面 任何角度不反光", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("藝術經典微噴 色彩亮麗驚艷",1 , new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("極簡一體成型 堅固升級卻超輕盈", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("獨家專利設計 直接黏貼",1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("60b3e7,2",2, new float[]{38.6f,38.6f} , 5.4f),//divider
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_4_640x466.jpg",0, new float[]{4.7f,4.7f} , 5.4f),
                new IntroElement("●消光霧相紙輸出，影像乾淨細緻不沾指紋", 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>，任何角度不反光。"       , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_5_640x466.jpg" ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("●黑白雙色任選，喜歡立體陰影or清爽簡約"  , 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>風格隨心所欲。"                                                          , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_6_640x466.jpg" ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("●將一張照片切分為三聯畫，綿延景致之美" , 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>享受無邊視界。"                                           , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_7_640x466.jpg" ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("●絕對經典的正方形尺寸，打造獨具IG風格"    , 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>照片牆。"                                               , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_8_640x419.jpg",0,  new float[]{0,0} , 4.8f),
                new IntroElement("● 註：經實驗測試，可重複黏貼10次以內，", 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font> 黏性隨次數遞減，但實際可黏貼次數和" , 1, new float[]{4.7f,4.7f} , 2, 1.5f),
                new IntroElement("<font color='#ffffff'>●</font> 牆面種類，乾淨程度，黏貼間隔時間，" , 1, new float[]{4.7f,4.7f} , 2, 1.5f),
                new IntroElement("<font color='#ffffff'>●</font> 會有所差異。" , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_9_640x480.jpg"  ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_10_640x481.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_11_640x569.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_12_640x555.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_13_640x604.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas5/canvas5_14_640x604.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
        };
        // The same shared canvas manual and 1 to 100 limit as the other canvas entries.
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);



        // 細框畫
        tmpProduct = new Product();
        // Entry 22, productId 54, nameL canvas6, per-item at addPrice 499. It is added after
        // canvas5 although its productId is lower, since ids follow the order of the add calls,
        // not productId.
        tmpPrice = new Price();
        tmpProduct.id = 22;
        tmpProduct.productId = 54;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice =499;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "細框畫";
        tmpProduct.nameS = "無框畫";
        tmpProduct.nameL = "canvas6";
        tmpProduct.detail = "細框畫" + '\n' + "21x21公分" + '\n' + "厚度1.9公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "3-8上班日出貨";
        tmpProduct.description = "黑框或白框任選,極細斜邊設計,絲絨霧面相紙,細膩影像質感,深邃消光霧面,附特殊黏膠,直接黏貼";
        tmpProduct.image = "/android_asset/product/product_canvas6.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // Same layout as canvas5, except that the second heading has a \n escape inside its text
        // and uses marginV 4 and kern 4 instead of 0 and 2. It closes with eight images instead of
        // six.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_1_640x410.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.80N'>細框畫</size></font>", 1, new float[]{4.7f, 4.7f} , 5, 4),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.19N'>用細框畫勾勒出家的模樣\n台灣獨家專利設計</size></font>", 1 , new float[]{4.7f, 4.7f} , 4,4),
                new IntroElement("10秒搞定：撕背膠→黏上牆 完成！"    , 1 , new float[]{4.7f, 4.7f} , 4, 3),
                new IntroElement("不傷牆壁：免釘子或掛鉤 牆壁不打洞"   , 1 , new float[]{4.7f, 4.7f} , 2, 3),
                new IntroElement("重複黏貼：位置黏歪了也可再調整(*註)" , 1 , new float[]{4.7f, 4.7f} , 2, 3),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_2_640x419.jpg",0, new float[]{4.7f,4.7f} , 7.2f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_3_640x419.jpg",0, new float[]{4.7f,4.7f} , 2.2f),
                new IntroElement("21x21公分 (照片區域19.4x19.4公分)"   ,    1, new float[]{4.7f,4.7f} , 4.3f, 3),
                new IntroElement("最佳立體感 厚度1.9公分" ,1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("黑框或白框任選"    ,1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("絲絨霧面相紙 細膩影像質感", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("深邃消光霧面 任何角度不反光", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("藝術經典微噴 色彩亮麗驚艷",1 , new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("精緻硬底邊框 提升空間氛圍", 1, new float[]{4.7f,4.7f} , 2, 3) ,
                new IntroElement("獨家專利設計 直接黏貼",1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("60b3e7,2",2, new float[]{38.6f,38.6f} , 5.4f),//divider
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_4_640x469.jpg",0, new float[]{4.7f,4.7f} , 5.4f),
                new IntroElement("●消光霧相紙輸出，影像乾淨細緻不沾指紋", 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>，任何角度不反光。"       , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_5_640x469.jpg" ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("●四邊完整包覆，別出心裁的斜角邊框，"  , 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>視覺更具層次與設計感。"                                      , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_6_640x469.jpg" ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("●經典黑框or簡潔白框，讓你依照空間色系"    , 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>自由搭配。"                                                                                                  , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_7_640x469.jpg" ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("●最百搭的正方形，怎麼排都不出錯，想要"  , 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font>有美感的佈置原來這麼簡單。"                     ,1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_8_640x426.jpg",0, new float[]{0,0} , 4.8f),
                new IntroElement("● 註：經實驗測試，可重複黏貼10次以內，"   , 1, new float[]{4.7f,4.7f} , 4.8f,1.5f),
                new IntroElement("<font color='#ffffff'>●</font> 黏性隨次數遞減， 但實際可黏貼次數和" , 1, new float[]{4.7f,4.7f} , 2, 1.5f),
                new IntroElement("<font color='#ffffff'>●</font> 牆面種類， 乾淨程度， 黏貼間隔時間，" , 1, new float[]{4.7f,4.7f} , 2, 1.5f),
                new IntroElement("<font color='#ffffff'>●</font> 會有所差異。" , 1, new float[]{4.7f,4.7f} , 2, 1.5f),

                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_9_640x506.jpg"  ,0, new float[]{4.7f,4.7f} , 4.8f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_10_640x420.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_11_640x485.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_12_640x426.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_13_640x426.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_14_640x711.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_15_640x426.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas6/canvas6_16_640x834.jpg" ,0, new float[]{4.7f,4.7f} , 3.6f),
        };
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //燈箱
        tmpProduct = new Product();
        // Entry 23, productId 56, nameL canvas7, per-item at addPrice 1299, the highest unit price
        // in the catalog.
        tmpPrice = new Price();
        tmpProduct.id = 23;
        tmpProduct.productId = 56;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 1299;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "燈箱";
        tmpProduct.nameS = "無框畫";
        tmpProduct.nameL = "canvas7";
        tmpProduct.detail = "印相燈箱" + '\n' + "21.3x21.3公分" + '\n' + "厚度5.5公分" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "2-6上班日出貨";
        tmpProduct.description = "LED亮度對比超越螢幕,USB供電,觸控漸進調光,黑框或仿舊框任選,白光亮麗/黃光溫暖,可抽換燈片";
        tmpProduct.image = "/android_asset/product/product_canvas7.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // The layout has three divider rows: after the headings, after ten spec lines at kern 3,
        // and after the feature section. The three sub-headings under the title use the
        // four-argument constructor, so kern stays 0. Four feature groups each pair an image with
        // a colored heading line and a description line. The first group's image uses marginV 9
        // and the rest 7.2. Nine closing images follow at marginV 5.4 and then 3.6.
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_0_640x373.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.80N'>印相燈箱</size></font>", 1, new float[]{4.7f, 4.7f} , 5, 4),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.10N'>印出幸福相片 讓回憶發光</size></font>", 1, new float[]{4.7f,4.7f} , 4),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.10N'>高彩度燈片 色澤最驚豔</size></font>"       , 1, new float[]{4.7f,4.7f} , 2),
                new IntroElement("<font color='#60b3e7'><size ratio='#1.10N'>USB即插即亮 溫馨隨處可見</size></font>"       , 1, new float[]{4.7f,4.7f} , 2),

                new IntroElement("60b3e7,2",2, new float[]{38.6f,38.6f} , 5.4f),//divider
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_1_640x406.jpg",0, new float[]{4.7f,4.7f} , 7.2f),
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_2_640x406.jpg",0, new float[]{4.7f,4.7f} , 2.2f),

                new IntroElement("21.3x21.3公分"   , 1, new float[]{4.7f,4.7f} , 4.3f, 3),
                new IntroElement("(照片區域19.7 x 19.7公分)" ,1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("厚度5.5公分" ,1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("框體顏色:仿舊咖/時尚黑"    ,1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("LED燈光:白光/黃光", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("高彩藝術噴印 細膩寫實不失真", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("天然松木製造 防潮耐久好保存", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("點燈驚喜瞬間 居家氛圍大提升", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("USB輕鬆供電 靈活擺放不受限", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("(線長140公分)", 1, new float[]{4.7f,4.7f} , 2, 3),
                new IntroElement("60b3e7,2",2, new float[]{38.6f,38.6f} , 5.4f),//divider

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_3_640x468.jpg",0, new float[]{4.7f,4.7f} , 9),
                new IntroElement("<font color='#60b3e7'>●天然實木・手工製造</font>", 1, new float[]{4.7f,4.7f} , 4.8f, 3),
                new IntroElement("經彰化30年以上經驗老師傅一個個細心打磨，造就細緻不凡的手作質感。", 1, new float[]{4.7f,4.7f} , 2, 3),

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_4_640x468.jpg",0, new float[]{4.7f,4.7f} , 7.2f),
                new IntroElement("<font color='#60b3e7'>●框體燈色・自選搭配</font>", 1, new float[]{4.7f,4.7f} , 4.8f, 3),
                new IntroElement("白光效果亮麗更甚iPhone;黃光則有如夜燈增添安心感。兩種光源皆可依個人喜好選擇黑框或咖啡框。", 1, new float[]{4.7f,4.7f} , 2, 3),

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_5_640x468.jpg",0, new float[]{4.7f,4.7f} , 7.2f),
                new IntroElement("<font color='#60b3e7'>●燈片圖案・任你變換</font>", 1, new float[]{4.7f,4.7f} , 4.8f, 3),
                new IntroElement("向上輕推即可抽出燈片，根據節日情境重溫不同回憶。", 1, new float[]{4.7f,4.7f} , 2, 3),

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_6_640x468.jpg",0, new float[]{4.7f,4.7f} , 7.2f),
                new IntroElement("<font color='#60b3e7'>●自由調光・妝點空間</font>", 1, new float[]{4.7f,4.7f} , 4.8f, 3),
                new IntroElement("附「漸進式觸控調光器」，電源為USB接頭，辦公桌、床頭、客廳，佈置就該隨心所欲。", 1, new float[]{4.7f,4.7f} , 2, 3),

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_7_640x412.jpg",0, new float[]{0,0} , 7.2f),
                new IntroElement("60b3e7,2",2, new float[]{38.6f,38.6f} , 5.4f),//divider

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_8_640x426.jpg",0, new float[]{4.7f,4.7f} , 5.4f),

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_9_640x426.jpg",0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_10_640x406.jpg",0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_11_640x424.jpg",0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_12_640x424.jpg",0, new float[]{4.7f,4.7f} , 3.6f),

                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_13_640x722.jpg",0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_14_640x426.jpg",0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_15_640x424.jpg",0, new float[]{4.7f,4.7f} , 3.6f),
                new IntroElement("/android_asset/productIntroduction/canvas7/canvas7_16_640x853.jpg",0, new float[]{4.7f,4.7f} , 3.6f),
        };
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);


        //雪銅卡桌曆-記事
        tmpProduct = new Product();
        // Entry 24, productId 24, nameL calendar4, a fixed 15 items at basePrice 249. id and
        // productId are both 24 here but remain separate fields. It reuses calendar1's product
        // image path, introduction assets and detail text.
        tmpPrice = new Price();
        tmpProduct.id = 24;
        tmpProduct.productId = 24;
        tmpPrice.baseNum = 15;
        tmpPrice.basePrice = 249;
        tmpPrice.addNum = 0;
        tmpPrice.addPrice = 0;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CALENDAR";
        tmpProduct.nameShort = "雪銅卡桌曆-記事";
        tmpProduct.nameS = "桌曆A";
        tmpProduct.nameL = "calendar4";
        tmpProduct.detail = "晒幸福桌曆A" + '\n' + "滑面雪銅卡款" + '\n' + "15x19.5公分" + '\n' + "雙面14個月" + '\n' + "售價" + "%s" + "元";
        tmpProduct.deliver = "5-8上班日出貨";
        tmpProduct.description = "精緻雙面製作 含封面14個月可放29張照片"+'\n'
                +"牛皮紙底座";
        tmpProduct.image = "/android_asset/product/product_calendar1.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();
        tmpProduct.productIntroduction = new IntroElement[]{
                new IntroElement("/android_asset/productIntroduction/calendar1/calendar_intro1_640x1000.jpg", 0, new float[]{0, 0}, 0),
                new IntroElement("/android_asset/productIntroduction/calendar1/calendar_intro2_640x1150.jpg", 0, new float[]{0, 0}, 0),
        };
        tmpProduct.manual.image = new String[]{calendarManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        // min and max both equal baseNum 15, the same fixed-count pattern as the other calendars.
        tmpProduct.limit.min = 15;
        tmpProduct.limit.max = 15;
        tmpProduct.inputSize.longSize = 1350;
        tmpProduct.inputSize.shortSize = 960;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        //2x3吋迷你卡
        tmpProduct = new Product();
        // Entry 25, productId 35, nameL photoM. It shares entry 0's pricing, limits, input size,
        // manual and product image path. Its detail is only the name, with no %s placeholder.
        tmpPrice = new Price();
        tmpProduct.id = 25;
        tmpProduct.productId = 35;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 3;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 200;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_PHOTO";
        tmpProduct.nameShort = "2x3吋迷你卡";
        tmpProduct.nameS = "2x3吋迷你卡";
        tmpProduct.nameL = "photoM";
        tmpProduct.detail = "2x3吋迷你卡";
        tmpProduct.deliver = "1-4上班日出貨";
        tmpProduct.description = "頂級珍珠版面相紙 多種邊框可供挑選";
        tmpProduct.image = "/android_asset/product/product_photo.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        tmpProduct.productIntroduction = new IntroElement[0];
        tmpProduct.manual.image = new String[]{photoManualImage};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 12;
        tmpProduct.limit.max = 999;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 700;
        tmpProduct.filterEnable = false;
        products.add(tmpProduct);

        // 水晶畫
        tmpProduct = new Product();
        // Entry 26, productId 57, nameL canvas8, per-item at addPrice 249. Its detail and
        // description are only the name, it reuses the canvas4 product image path, and its
        // introduction array is empty.
        tmpPrice = new Price();
        tmpProduct.id = 26;
        tmpProduct.productId = 57;
        tmpPrice.baseNum = 0;
        tmpPrice.basePrice = 0;
        tmpPrice.addNum = 1;
        tmpPrice.addPrice = 249;
        tmpPrice.discountMode = 0;
        tmpPrice.discount = 0;
        tmpPrice.discountBase = 1;
        tmpProduct.price = tmpPrice;
        tmpProduct.group = "GROUP_CANVAS";
        tmpProduct.nameShort = "水晶畫";
        tmpProduct.nameS = "水晶畫";
        tmpProduct.nameL = "canvas8";
        tmpProduct.detail = "水晶畫";
        tmpProduct.deliver = "3-8上班日出貨";
        tmpProduct.description = "水晶畫";
        tmpProduct.image = "/android_asset/product/product_canvas4.png";
        tmpProduct.manual = new ImageInfo();
        tmpProduct.limit = new Limit();
        tmpProduct.inputSize = new InputSize();

        // An empty introduction, so curProduct.productIntroduction has zero length when this entry
        // is selected.
        tmpProduct.productIntroduction = new IntroElement[]{
        };
        tmpProduct.manual.image = new String[]{"/android_asset/manual/canvas_manual.jpg"};
        tmpProduct.manual.width = new int[]{640};
        tmpProduct.manual.height = new int[]{1200};
        tmpProduct.limit.min = 1;
        tmpProduct.limit.max = 100;
        tmpProduct.inputSize.longSize = 1200;
        tmpProduct.inputSize.shortSize = 800;
        tmpProduct.filterEnable = false;
        // The last add. products now holds 27 entries, with ids 0 through 26 matching their list
        // positions.
        products.add(tmpProduct);
    }
}
