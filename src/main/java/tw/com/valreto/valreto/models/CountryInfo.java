package tw.com.valreto.valreto.models;

/**
 * Countries offered for phone numbers and delivery. The index is stored in prefs and exchanged with
 * the web checkout: 0 Taiwan, 1 China, 2 Hong Kong, 3 Macau, 4 Singapore. Taiwan numbers follow
 * their own 10-digit "09" rule; the others are checked against telLen.
 */
public class CountryInfo {

    public static class country {
        public String name;
        public String englishName;
        public String countryCode;
        public String countryIso;
        public int telLen;
        public String example;
        public country(String n, String en, String code, String iso, int len, String ex) {
            name = n;
            englishName = en;
            countryCode = code;
            countryIso = iso;
            telLen = len;
            example = ex;
        }
    }

    public static country[] countries = {
            new country("台灣", "Taiwan", "886", "TW", 10, "0912345678"),
            new country("中國", "China", "86", "CN", 11, "13812345678"),
            new country("香港", "Hong Kong", "852", "HK", 8, "51234567"),
            new country("澳門", "Macau", "853", "MO", 8, "66123456"),
            new country("新加坡", "Singapore", "65", "SG", 8, "81234567"),
    };
}
