/*
 * Derives every UI height, font size and padding as static pixel values from the page width and
 * height. Fonts and paddings scale with width, and bar heights scale with height.
 * updateDimensionInfo recomputes everything in one pass, so it must run after the page size is
 * known and again whenever that size changes.
 */
package tw.com.valreto.valreto.models;

import tw.com.valreto.valreto.libs.Util;

public class DimensionInfo {
    /**
     * pageWidth and pageHeight are inputs set elsewhere, and the other four fields are computed by
     * updateDimensionInfo.
     */
    public static class layout {
        public static int pageWidth;
        public static int pageHeight;
        public static int headerHeight;
        public static int footerHeight;
        public static int naviBarHeight;
        public static int optionHeight;
    }

    /**
     * Each value is fontSize times a fixed factor, rounded to whole pixels.
     */
    public static class font {
        public static int headerFont;
        public static int headerPadding;
        public static int footerFont;
        public static int footerPadding;
        public static int pickerFont;
        public static int pickerFontSmall;
        public static int pickerPadding;
        public static int naviBarFont;
        public static int albumTypeFont;
        public static int photoTitleFont;
        public static int photoSubTitleFont;
        public static int rearrangeFont;
        public static int buttonPadding;
        public static int unitFont;
        public static int unitPadding;
        public static int arrowFont;
        public static int naviFont;
        public static int smallIcon;
        public static int titleFont;
        public static int titlePadding;
        public static int iconLFont;
        public static int spinnerFont;
        public static int alertTitleFont;
        public static int alertMsgFont;
        public static int alertButtonFont;
        public static int productIntroFont;
        public static int forgetPasswordFont;
        public static int buttonFont;
        public static int termsAndPrivacyFont;
        public static int tabNameFont;
        public static int sloganFont;
        public static int toastFont;
        public static int dotFont;
        public static int variantTitle;
        public static int variantPrice;
        public static int variantContent;
        public static int variantAddTxt;
        public static int variantSoldOut;
    }

    /**
     * This is the unrounded base unit that every font and padding multiplies, equal to one 24.5th
     * of the page width.
     */
    public static float fontSize;

    public static void updateDimensionInfo() {
        // The log runs before the defaults below, so it shows the raw size, including any zero.
        Util.updateLog("Device size: " + layout.pageWidth + "x" + layout.pageHeight);
        // Each zero side is replaced on its own. With the 720x1184 defaults, fontSize comes to 720
        // / 24.5 ≈ 29.39.
        if (layout.pageWidth == 0) layout.pageWidth = 720;
        if (layout.pageHeight == 0) layout.pageHeight = 1184;

        fontSize = layout.pageWidth / 24.5f;

        // With height 1184, the header and footer each get 1184 × 0.0774 = 91.64, rounded to 92.
        // The navigation bar gets 102.06, rounded to 102, and the option row gets 118.4, rounded
        // to 118.
        layout.headerHeight = Math.round(layout.pageHeight * 0.0774f);
        layout.footerHeight = Math.round(layout.pageHeight * 0.0774f);
        layout.naviBarHeight = Math.round(layout.pageHeight * 0.0862f);
        layout.optionHeight = Math.round(layout.pageHeight * 0.10f);

        // Math.round on a float returns an int and rounds halves up. With fontSize 29.39, the
        // header font is 38.2, rounded to 38.
        font.headerFont = Math.round(fontSize * 1.3f);
        font.headerPadding = Math.round(fontSize * 0.65f);

        font.footerFont = Math.round(fontSize * 1.2f);
        font.footerPadding = Math.round(fontSize * 0.6f);

        font.pickerFont = Math.round(fontSize * 1.2f);
        font.pickerFontSmall = Math.round(fontSize * 0.91f);
        font.pickerPadding = Math.round(fontSize * 0.60f);

        font.naviBarFont = Math.round(fontSize * 0.75f);

        font.albumTypeFont = Math.round(fontSize * 0.65f);
        font.photoTitleFont = Math.round(fontSize * 1.20f);
        font.photoSubTitleFont = Math.round(fontSize * 0.75f);

        font.rearrangeFont = Math.round(fontSize * 0.8f);

        font.buttonPadding = Math.round(fontSize * 0.8f);

        font.unitFont = Math.round(fontSize);
        font.unitPadding = Math.round(fontSize * 0.5f);

        // Large factors size icon-like glyphs. At fontSize 29.39, the arrow is 73.47, rounded to
        // 73, the nav glyph is 88, and smallIcon is 59.
        font.arrowFont = Math.round(fontSize * 2.5f);
        font.naviFont = Math.round(fontSize * 3f);
        font.smallIcon = Math.round(fontSize * 2);

        font.titleFont = Math.round(fontSize * 1.5f);
        font.titlePadding = Math.round(fontSize * 0.75f);

        font.iconLFont = Math.round(fontSize * 5f);

        font.spinnerFont = Math.round(fontSize * 1.3f);

        font.alertTitleFont = Math.round(fontSize * 1.5f);
        font.alertMsgFont = Math.round(fontSize * 1.2f);
        font.alertButtonFont = Math.round(fontSize * 1.2f);

        font.productIntroFont = Math.round(fontSize);
        font.forgetPasswordFont = Math.round(fontSize * 1.04f);
        font.buttonFont = Math.round(fontSize * 1.17f);
        font.termsAndPrivacyFont = Math.round(fontSize * 0.78f);

        font.tabNameFont = Math.round(fontSize * 1.05f);
        font.sloganFont = Math.round(fontSize * 1.05f);

        font.toastFont = Math.round(fontSize * 1.25f);

        // At fontSize 29.39, dotFont is 14.69, rounded to 15.
        font.dotFont = Math.round(fontSize * 0.5f);

        font.variantTitle = Math.round(fontSize * 1.25f);
        font.variantPrice = Math.round(fontSize * 1.10f);
        font.variantContent = Math.round(fontSize * 1f);
        font.variantAddTxt = Math.round(fontSize * 0.9f);
        font.variantSoldOut = Math.round(fontSize * 1.5f);
    }

}
