/*
 * Holds fixed lookup tables of place names: Hong Kong and Macau area names as plain string arrays,
 * and Taiwan counties with a parallel jagged array of their districts, each district carrying a
 * three-digit code string. Row i of district_types holds the districts belonging to
 * county_types[i], so a caller picks a county by its array position and then reads that row for
 * its districts. Every table is a public static field filled once by the class's static
 * initializer and shared by all callers. Nothing here reads or checks the tables, so the two
 * Taiwan arrays match only as long as their order is kept in step by hand.
 */
package tw.com.valreto.valreto.models;

/**
 * Only static data and nested holder types, with no methods, so readers index the arrays directly;
 * for example DistrictInfo.district_types[1][0].code yields "100" and
 * DistrictInfo.county_types[1].name yields 台北市.
 */
public class DistrictInfo {

    /**
     * Pairs a display name with an int value; both fields are public and mutable, so any holder of
     * an entry can change it for every other user of the shared array.
     */
    public static class county {

        /**
         * Each of the 22 entries in county_types has a distinct name, so within that array the
         * name can serve as a lookup key, unlike value.
         */
        public String name;
        /**
         * Not a unique key: county_types gives 0 through 9 to its first ten entries, then 1 to the
         * next ten and 2 to the last two, so value 1 matches eleven counties (台北市 and indices 10
         * to 19) and value 2 matches three; use array position, not value, to find the matching
         * district_types row.
         */
        public int value;
        /**
         * Takes the name first and the value second, matching every county_types initializer; it
         * performs no validation, so a null name, a repeated name or a duplicate value is stored
         * exactly as written.
         */
        public county(String n, int v) {
            name = n;
            value = v;
        }
    }
    /**
     * One selectable district within a county: a name, an int value and a three-character code
     * string, all public and mutable like the fields of county.
     */
    public static class district {
        /**
         * Names repeat across counties (中正區 appears in rows 0 and 1, 東區 in rows 4, 7, 11 and 13),
         * so a district is identified by its row and position, or by county plus name, not by name
         * alone.
         */
        public String name;
        /**
         * Usually equals the entry's index within its row, counting from 0, but the 台北市 row
         * restarts at 0 after 9, so its eleventh and twelfth entries (南港區, 文山區) carry 0 and 1 and
         * collide with 中正區 and 大同區; any code mapping a value back to an entry must use position in
         * that row.
         */
        public int value;
        /**
         * Kept as a String of three digits rather than a number, so comparisons are textual; it is
         * not unique either, since all three 新竹市 districts share "300" and both 嘉義市 districts
         * share "600", so a lookup by code can return several entries.
         */
        public String code;
        /**
         * Parameter order is name, value, code; because name and code are both Strings, swapping
         * them in an initializer compiles silently and would store a code as the district's name,
         * so every entry in district_types relies on this order.
         */
        public district(String n, int v, String c) {
            name = n;
            value = v;
            code = c;
        }
    }

    /**
     * Flat list of 21 Hong Kong area names with no value or code attached and no link to
     * county_types or district_types; callers get only the string and its index. Any index saved
     * elsewhere refers to this exact order, so inserting or reordering names shifts what stored
     * indices mean.
     */
    public static String[] county_types_HK = {"大埔區","大嶼山區","東區","觀塘區","黃大仙區","九龍城區","葵青區","南區","南ㄚ島區","坪洲區",
            "荃灣區","沙田區","深水埗區","屯門區","灣仔區","西貢區","油尖旺區","元朗區","長洲區","中西區","北區"};

    /**
     * Four Macau area names, handled like the Hong Kong list: plain strings with no value or code,
     * indexed 0 to 3 in the order written here.
     */
    public static String[] county_types_MC = {"氹仔", "澳門半島", "路環", "路氹城"};

    /**
     * 22 Taiwan counties and cities whose positions 0 to 21 line up with the rows of
     * district_types; for example county_types[14] is 高雄市 and district_types[14] begins with 新興區,
     * code "800". Adding, removing or reordering an entry here without the same change there makes
     * every later county show another county's districts. The field is public, static and not
     * final, so any code can replace the array or its elements for all users.
     */
    public static county county_types[] = new county[] {
          new county("基隆市", 0),
          new county("台北市", 1),
          new county("新北市", 2),
          new county("桃園市", 3),
          new county("新竹市", 4),
          new county("新竹縣", 5),
          new county("苗栗縣", 6),
          new county("台中市", 7),
          new county("彰化縣", 8),
          new county("南投縣", 9),
          new county("雲林縣", 1),
          new county("嘉義市", 1),
          new county("嘉義縣", 1),
          new county("台南市", 1),
          new county("高雄市", 1),
          new county("屏東縣", 1),
          new county("台東縣", 1),
          new county("花蓮縣", 1),
          new county("宜蘭縣", 1),
          new county("澎湖縣", 1),
          new county("金門縣", 2),
          new county("連江縣", 2)};

    /**
     * Jagged array whose row lengths run from 2 (嘉義市, row 11) to 40 (高雄市, row 14), so loops must
     * bound on district_types[i].length rather than a fixed width, and reading past a row's end
     * throws ArrayIndexOutOfBoundsException. The trailing commas after the last entries of the 基隆市
     * and 新竹市 rows are allowed by Java and add no element, so those rows hold 7 and 3 entries.
     * Both dimensions are built once during class initialization, and the row count of 22 must
     * stay equal to county_types.length for index-based lookups to stay in bounds.
     */
    public static district district_types[][] =
        {
            {
                new district("仁愛區", 0, "200"),
                new district("信義區", 1, "201"),
                new district("中正區", 2, "202"),
                new district("中山區", 3, "203"),
                new district("安樂區", 4, "204"),
                new district("暖暖區", 5, "205"),
                new district("七堵區", 6, "206"),
            },
            {
                new district("中正區", 0, "100"),
                new district("大同區", 1, "103"),
                new district("中山區", 2, "104"),
                new district("松山區", 3, "105"),
                new district("大安區", 4, "106"),
                new district("萬華區", 5, "108"),
                new district("信義區", 6, "110"),
                new district("士林區", 7, "111"),
                new district("北投區", 8, "112"),
                new district("內湖區", 9, "114"),
                new district("南港區", 0, "115"),
                new district("文山區", 1, "116")
            },
            {
                new district("萬里區", 0, "207"),
                new district("金山區", 1, "208"),
                new district("板橋區", 2,"220"),
                new district("汐止區", 3,"221"),
                new district("深坑區", 4,"222"),
                new district("石碇區", 5,"223"),
                new district("瑞芳區", 6,"224"),
                new district("平溪區", 7,"226"),
                new district("雙溪區", 8,"227"),
                new district("貢寮區", 9,"228"),
                new district("新店區", 10,"231"),
                new district("坪林區", 11,"232"),
                new district("烏來區", 12,"233"),
                new district("永和區", 13,"234"),
                new district("中和區", 14,"235"),
                new district("土城區", 15,"236"),
                new district("三峽區", 16,"237"),
                new district("樹林區", 17,"238"),
                new district("鶯歌區", 18,"239"),
                new district("三重區", 19,"241"),
                new district("新莊區", 20,"242"),
                new district("泰山區", 21,"243"),
                new district("林口區", 22,"244"),
                new district("蘆洲區", 23,"247"),
                new district("五股區", 24,"248"),
                new district("八里區", 25,"249"),
                new district("淡水區", 26,"251"),
                new district("三芝區", 27,"252"),
                new district("石門區", 28,"253")
            },
            {
                new district("中壢區", 0, "320"),
                new district("平鎮區", 1, "324"),
                new district("龍潭區", 2, "325"),
                new district("楊梅區", 3, "326"),
                new district("新屋區", 4, "327"),
                new district("觀音區", 5, "328"),
                new district("桃園區", 6, "330"),
                new district("龜山區", 7, "333"),
                new district("八德區", 8, "334"),
                new district("大溪區", 9, "335"),
                new district("復興區", 10, "336"),
                new district("大園區", 11, "337"),
                new district("蘆竹區", 12, "338")
            },
            {
                new district("東區", 0, "300"),
                new district("北區", 1, "300"),
                new district("香山區", 2, "300"),
            },
            {
                new district("竹北市", 0, "302"),
                new district("湖口鄉", 1, "303"),
                new district("新豐鄉", 2, "304"),
                new district("新埔鎮", 3, "305"),
                new district("關西鎮", 4, "306"),
                new district("芎林鄉", 5, "307"),
                new district("寶山鄉", 6, "308"),
                new district("竹東鎮", 7, "310"),
                new district("五峰鄉", 8, "311"),
                new district("橫山鄉", 9, "312"),
                new district("尖石鄉", 10, "313"),
                new district("北埔鄉", 11, "314"),
                new district("峨眉鄉", 12, "315")
            },
            {
                new district("竹南鎮", 0, "350"),
                new district("頭份市", 1, "351"),
                new district("三灣鄉", 2, "352"),
                new district("南庄鄉", 3, "353"),
                new district("獅潭鄉", 4, "354"),
                new district("後龍鎮", 5, "356"),
                new district("通霄鎮", 6, "357"),
                new district("苑裡鎮", 7, "358"),
                new district("苗栗市", 8, "360"),
                new district("造橋鄉", 9, "361"),
                new district("頭屋鄉", 10, "362"),
                new district("公館鄉", 11, "363"),
                new district("大湖鄉", 12, "364"),
                new district("泰安鄉", 13, "365"),
                new district("銅鑼鄉", 14, "366"),
                new district("三義鄉", 15, "367"),
                new district("西湖鄉", 16, "368"),
                new district("卓蘭鎮", 17, "369")
            },
            {
                new district("中區", 0, "400"),
                new district("東區", 1, "401"),
                new district("南區", 2, "402"),
                new district("西區", 3, "403"),
                new district("北區", 4, "404"),
                new district("北屯區", 5, "406"),
                new district("西屯區", 6, "407"),
                new district("南屯區", 7, "408"),
                new district("太平區", 8, "411"),
                new district("大里區", 9, "412"),
                new district("霧峰區", 10, "413"),
                new district("烏日區", 11, "414"),
                new district("豐原區", 12, "420"),
                new district("后里區", 13, "421"),
                new district("石岡區", 14, "422"),
                new district("東勢區", 15, "423"),
                new district("和平區", 16, "424"),
                new district("新社區", 17, "426"),
                new district("潭子區", 18, "427"),
                new district("大雅區", 19, "428"),
                new district("神岡區", 20, "429"),
                new district("大肚區", 21, "432"),
                new district("沙鹿區", 22, "433"),
                new district("龍井區", 23, "434"),
                new district("梧棲區", 24, "435"),
                new district("清水區", 25, "436"),
                new district("大甲區", 26, "437"),
                new district("外埔區", 27, "438"),
                new district("大安區", 28, "439")
            },
            {
                new district("彰化市", 0, "500"),
                new district("芬園鄉", 1, "502"),
                new district("花壇鄉", 2, "503"),
                new district("秀水鄉", 3, "504"),
                new district("鹿港鎮", 4, "505"),
                new district("福興鄉", 5, "506"),
                new district("線西鄉", 6, "507"),
                new district("和美鎮", 7, "508"),
                new district("伸港鄉", 8, "509"),
                new district("員林市", 9, "510"),
                new district("社頭鄉", 10, "511"),
                new district("永靖鄉", 11, "512"),
                new district("埔心鄉", 12, "513"),
                new district("溪湖鎮", 13, "514"),
                new district("大村鄉", 14, "515"),
                new district("埔鹽鄉", 15, "516"),
                new district("田中鎮", 16, "520"),
                new district("北斗鎮", 17, "521"),
                new district("田尾鄉", 18, "522"),
                new district("埤頭鄉", 19, "523"),
                new district("溪州鄉", 20, "524"),
                new district("竹塘鄉", 21, "525"),
                new district("二林鎮", 22, "526"),
                new district("大城鄉", 23, "527"),
                new district("芳苑鄉", 24, "528"),
                new district("二水鄉", 25, "530")
            },
            {
                new district("南投市", 0, "540"),
                new district("中寮鄉", 1, "541"),
                new district("草屯鎮", 2, "542"),
                new district("國姓鄉", 3, "544"),
                new district("埔里鎮", 4, "545"),
                new district("仁愛鄉", 5, "546"),
                new district("名間鄉", 6, "551"),
                new district("集集鎮", 7, "552"),
                new district("水里鄉", 8, "553"),
                new district("魚池鄉", 9, "555"),
                new district("信義鄉", 10, "556"),
                new district("竹山鎮", 11, "557"),
                new district("鹿谷鄉", 12, "558")
            },
            {
                new district("斗南鎮", 0, "630"),
                new district("大埤鄉", 1, "631"),
                new district("虎尾鎮", 2, "632"),
                new district("土庫鎮", 3, "633"),
                new district("褒忠鄉", 4, "634"),
                new district("東勢鄉", 5, "635"),
                new district("台西鄉", 6, "636"),
                new district("崙背鄉", 7, "637"),
                new district("麥寮鄉", 8, "638"),
                new district("斗六市", 9, "640"),
                new district("林內鄉", 10, "643"),
                new district("古坑鄉", 11, "646"),
                new district("莿桐鄉", 12, "647"),
                new district("西螺鎮", 13, "648"),
                new district("二崙鄉", 14, "649"),
                new district("北港鎮", 15, "651"),
                new district("水林鄉", 16, "652"),
                new district("口湖鄉", 17, "653"),
                new district("四湖鄉", 18, "654"),
                new district("元長鄉", 19, "655")
            },
            {
                new district("東區", 0, "600"),
                new district("西區", 1, "600")
            },
            {
                new district("番路鄉", 0, "602"),
                new district("梅山鄉", 1, "603"),
                new district("竹崎鄉", 2, "604"),
                new district("阿里山鄉", 3, "605"),
                new district("中埔鄉", 4, "606"),
                new district("大埔鄉", 5, "607"),
                new district("水上鄉", 6, "608"),
                new district("鹿草鄉", 7, "611"),
                new district("太保市", 8, "612"),
                new district("朴子市", 9, "613"),
                new district("東石鄉", 10, "614"),
                new district("六腳鄉", 11, "615"),
                new district("新港鄉", 12, "616"),
                new district("民雄鄉", 13, "621"),
                new district("大林鎮", 14, "622"),
                new district("溪口鄉", 15, "623"),
                new district("義竹鄉", 16, "624"),
                new district("布袋鎮", 17, "625")
            },
            {
                new district("中西區", 0, "700"),
                new district("東區", 1, "701"),
                new district("南區", 2, "702"),
                new district("北區", 3, "704"),
                new district("安平區", 4, "708"),
                new district("安南區", 5, "709"),
                new district("永康區", 6, "710"),
                new district("歸仁區", 7, "711"),
                new district("新化區", 8, "712"),
                new district("左鎮區", 9, "713"),
                new district("玉井區", 10, "714"),
                new district("楠西區", 11, "715"),
                new district("南化區", 12, "716"),
                new district("仁德區", 13, "717"),
                new district("關廟區", 14, "718"),
                new district("龍崎區", 15, "719"),
                new district("官田區", 16, "720"),
                new district("麻豆區", 17, "721"),
                new district("佳里區", 18, "722"),
                new district("西港區", 19, "723"),
                new district("七股區", 20, "724"),
                new district("將軍區", 21, "725"),
                new district("學甲區", 22, "726"),
                new district("北門區", 23, "727"),
                new district("新營區", 24, "730"),
                new district("後壁區", 25, "731"),
                new district("白河區", 26, "732"),
                new district("東山區", 27, "733"),
                new district("六甲區", 28, "734"),
                new district("下營區", 29, "735"),
                new district("柳營區", 30, "736"),
                new district("鹽水區", 31, "737"),
                new district("善化區", 32, "741"),
                new district("大內區", 33, "742"),
                new district("山上區", 34, "743"),
                new district("新市區", 35, "744"),
                new district("安定區", 36, "745")
            },
            {
                new district("新興區", 0, "800"),
                new district("前金區", 1, "801"),
                new district("苓雅區", 2, "802"),
                new district("鹽埕區", 3, "803"),
                new district("鼓山區", 4, "804"),
                new district("旗津區", 5, "805"),
                new district("前鎮區", 6, "806"),
                new district("三民區", 7, "807"),
                new district("楠梓區", 8, "811"),
                new district("小港區", 9, "812"),
                new district("左營區", 10, "813"),
                new district("仁武區", 11, "814"),
                new district("大社區", 12, "815"),
                new district("東沙群島", 13, "817"),
                new district("南沙群島", 14, "819"),
                new district("岡山區", 15, "820"),
                new district("路竹區", 16, "821"),
                new district("阿蓮區", 17, "822"),
                new district("田寮區", 18, "823"),
                new district("燕巢區", 19, "824"),
                new district("橋頭區", 20, "825"),
                new district("梓官區", 21, "826"),
                new district("彌陀區", 22, "827"),
                new district("永安區", 23, "828"),
                new district("湖內區", 24, "829"),
                new district("鳳山區", 25, "830"),
                new district("大寮區", 26, "831"),
                new district("林園區", 27, "832"),
                new district("鳥松區", 28, "833"),
                new district("大樹區", 29, "840"),
                new district("旗山區", 30, "842"),
                new district("美濃區", 31, "843"),
                new district("六龜區", 32, "844"),
                new district("內門區", 33, "845"),
                new district("杉林區", 34, "846"),
                new district("甲仙區", 35, "847"),
                new district("桃源區", 36, "848"),
                new district("那瑪夏區", 37, "849"),
                new district("茂林區", 38, "851"),
                new district("茄萣區", 39, "852")
            },
            {
                new district("屏東市", 0, "900"),
                new district("三地門鄉", 1, "901"),
                new district("霧台鄉", 2, "902"),
                new district("瑪家鄉", 3, "903"),
                new district("九如鄉", 4, "904"),
                new district("里港鄉", 5, "905"),
                new district("高樹鄉", 6, "906"),
                new district("鹽埔鄉", 7, "907"),
                new district("長治鄉", 8, "908"),
                new district("麟洛鄉", 9, "909"),
                new district("竹田鄉", 10, "911"),
                new district("內埔鄉", 11, "912"),
                new district("萬丹鄉", 12, "913"),
                new district("潮州鎮", 13, "920"),
                new district("泰武鄉", 14, "921"),
                new district("來義鄉", 15, "922"),
                new district("萬巒鄉", 16, "923"),
                new district("崁頂鄉", 17, "924"),
                new district("新埤鄉", 18, "925"),
                new district("南州鄉", 19, "926"),
                new district("林邊鄉", 20, "927"),
                new district("東港鎮", 21, "928"),
                new district("琉球鄉", 22, "929"),
                new district("佳冬鄉", 23, "931"),
                new district("新園鄉", 24, "932"),
                new district("枋寮鄉", 25, "940"),
                new district("枋山鄉", 26, "941"),
                new district("春日鄉", 27, "942"),
                new district("獅子鄉", 28, "943"),
                new district("車城鄉", 29, "944"),
                new district("牡丹鄉", 30, "945"),
                new district("恆春鎮", 31, "946"),
                new district("滿州鄉", 32, "947")
            },
            {
                new district("台東市", 0, "950"),
                new district("綠島鄉", 1, "951"),
                new district("蘭嶼鄉", 2, "952"),
                new district("延平鄉", 3, "953"),
                new district("卑南鄉", 4, "954"),
                new district("鹿野鄉", 5, "955"),
                new district("關山鎮", 6, "956"),
                new district("海端鄉", 7, "957"),
                new district("池上鄉", 8, "958"),
                new district("東河鄉", 9, "959"),
                new district("成功鎮", 10, "961"),
                new district("長濱鄉", 11, "962"),
                new district("太麻里鄉", 12, "963"),
                new district("金峰鄉", 13, "964"),
                new district("大武鄉", 14, "965"),
                new district("達仁鄉", 15, "966")
            },
            {
                new district("花蓮市", 0, "970"),
                new district("新城鄉", 1, "971"),
                new district("秀林鄉", 2, "972"),
                new district("吉安鄉", 3, "973"),
                new district("壽豐鄉", 4, "974"),
                new district("鳳林鎮", 5, "975"),
                new district("光復鄉", 6, "976"),
                new district("豐濱鄉", 7, "977"),
                new district("瑞穗鄉", 8, "978"),
                new district("萬榮鄉", 9, "979"),
                new district("玉里鎮", 10, "981"),
                new district("卓溪鄉", 11, "982"),
                new district("富里鄉", 12, "983")
            },
            {
                new district("宜蘭市", 0, "260"),
                new district("頭城鎮", 1, "261"),
                new district("礁溪鄉", 2, "262"),
                new district("壯圍鄉", 3, "263"),
                new district("員山鄉", 4, "264"),
                new district("羅東鎮", 5, "265"),
                new district("三星鄉", 6, "266"),
                new district("大同鄉", 7, "267"),
                new district("五結鄉", 8, "268"),
                new district("冬山鄉", 9, "269"),
                new district("蘇澳鎮", 10, "270"),
                new district("南澳鄉", 11, "272"),
                new district("釣魚台", 12, "290")
            },
            {
                new district("馬公市", 0, "880"),
                new district("西嶼鄉", 1, "881"),
                new district("望安鄉", 2, "882"),
                new district("七美鄉", 3, "883"),
                new district("白沙鄉", 4, "884"),
                new district("湖西鄉", 5, "885")
            },
            {
                new district("金沙鎮", 0, "890"),
                new district("金湖鎮", 1, "891"),
                new district("金寧鄉", 2, "892"),
                new district("金城鎮", 3, "893"),
                new district("烈嶼鄉", 4, "894"),
                new district("烏坵鄉", 5, "896")
            },
            {
                new district("南竿鄉", 0, "209"),
                new district("北竿鄉", 1, "210"),
                new district("莒光鄉", 2, "211"),
                new district("東引鄉", 3, "212")
            }
        };
}
