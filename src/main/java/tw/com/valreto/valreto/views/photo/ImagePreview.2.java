package tw.com.valreto.valreto.views.photo;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.OutlineInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

/**
 * A page that turns AppInfo.borderInfo into selectable frame groups for the current product.
 */
public class ImagePreview  extends valreToPage {

    /**
     * One selectable frame group: the icon path, the icon name without its extension, a flag for a
     * network or bundled icon, a calendar flag, and the layouts of its frames.
     */
    class BorderInfo {
        int net,  useCalendar;
        String  image;
        String imagePure;
        ArrayList<FrameModels.Layout> layouts;
    }

    /**
     * Cover, page and back groups are filled from the suffixes "", "_page" and "_back". When
     * empty, page and back fall back to the earlier lists.
     */
    ArrayList<BorderInfo> curBorderInfo, curBorderInfoCover, curBorderInfoPage, curBorderInfoBack;
    String borderPath;

    /**
     * Rebuilds the group lists for ProductInfo.curProduct from AppInfo.borderInfo. Groups that
     * need a newer app version are skipped. Each layout gets its size, clips, outline, image boxes
     * and text boxes from JSON, with per-product defaults and overrides.
     */
    void prepareBorderInfo() {
        int productID = ProductInfo.curProduct.productId;
        curBorderInfo = new ArrayList<>();
        curBorderInfoCover = new ArrayList<>();
        curBorderInfoPage = new ArrayList<>();
        curBorderInfoBack = new ArrayList<>();
        String[] suffix = {"", "_page", "_back"};
        for (int i=0; i<suffix.length; i++) {
            // There is one try per suffix. A missing "product_frame" entry such as "7_back" for
            // product 7, or any missing key below, throws JSONException and ends only this suffix;
            // the other suffixes still load.
            try {
                // Keys are the product id plus a suffix: product 3 reads "3", "3_page" and
                // "3_back", in that order, for cover, page and back. The index i later picks the
                // target list.
                JSONObject productFrame = (JSONObject)((JSONObject)AppInfo.borderInfo.get("product_frame")).get(productID + suffix[i]);
                JSONObject frameInfo = (JSONObject)AppInfo.borderInfo.get("frame_ids");
                JSONObject rect_ids = (JSONObject)AppInfo.borderInfo.get("rect_ids");
                JSONObject tx_rect_ids = (JSONObject)AppInfo.borderInfo.get("tx_rect_ids");
                // This is read again on every suffix pass, and it prefixes the network icon paths
                // below.
                borderPath = AppInfo.borderInfo.getString("site");
                //prepare size
                JSONArray size = (JSONArray) productFrame.get("size");
                //prepare frames
                JSONArray group_ids = (JSONArray) productFrame.get("group_ids");
                for (int j=0; j<group_ids.length(); j++) {
                    BorderInfo curBorder = new BorderInfo();
                    JSONObject groupInfo = (JSONObject) group_ids.get(j);
                    // skip groups that need a newer app version
                    if (groupInfo.has("min_ver")) {
                        // Both min_ver and the app version need at least three numeric parts
                        // separated by dots; any extra parts are ignored. For example, min_ver
                        // "2.1.0" against app "2.0.9" skips the group because minor 0 is below 1,
                        // and against "2.1.0" the group is kept.
                        String[] splitVer = groupInfo.getString("min_ver").split("\\.");
                        int major = Integer.parseInt(splitVer[0]);
                        int minor = Integer.parseInt(splitVer[1]);
                        int micro = Integer.parseInt(splitVer[2]);
                        splitVer = AppInfo.appVersion.split("\\.");
                        int curMajor = Integer.parseInt(splitVer[0]);
                        int curMinor = Integer.parseInt(splitVer[1]);
                        int curMicro = Integer.parseInt(splitVer[2]);
                        if ( (curMajor < major) || (curMajor == major && curMinor < minor) ||
                                (curMajor == major && curMinor == minor && curMicro < micro) )
                            continue;
                    }
                    // useCalendar defaults to 0 when absent.
                    if (groupInfo.has("useCalendar")) {
                        curBorder.useCalendar = groupInfo.getInt("useCalendar");
                    } else curBorder.useCalendar = 0;
                    //icon
                    curBorder.image = groupInfo.getString("icon_url");
                    // This drops the last four characters, so the icon name must be at least four
                    // long; "weekly.png" gives "weekly". It is derived before the path prefix is
                    // added, so imagePure never carries a directory or site.
                    curBorder.imagePure = curBorder.image.substring(0, curBorder.image.length()-4); // remove .png
                    curBorder.net = 0;
                    if (groupInfo.has("net")) curBorder.net = groupInfo.getInt("net");
                    // An absent net or a net of 0 means a bundled asset under
                    // /android_asset/icon/; any other value prefixes the site path. The two
                    // calendar icons are renamed to ASCII asset names, and imagePure is mapped the
                    // same way.
                    if (curBorder.net == 0) {
                        if (curBorder.image.equals("週曆.png")) curBorder.image = "weekcal.png";
                        if (curBorder.image.equals("年曆.png")) curBorder.image = "yearcal.png";
                        curBorder.image = "/android_asset/icon/" + curBorder.image;
                        if (curBorder.imagePure.equals("週曆")) curBorder.imagePure = "weekcal";
                        if (curBorder.imagePure.equals("年曆")) curBorder.imagePure = "yearcal";
                    } else {
                        curBorder.image = borderPath + "/" + curBorder.image;
                    }
                    // Layouts keep the order of the group's frame_ids.
                    curBorder.layouts = new ArrayList<>();
                    JSONArray frame_ids = (JSONArray) groupInfo.get("frame_ids");
                    for (int k=0; k<frame_ids.length(); k++) {
                        FrameModels.Layout curLayout = new FrameModels.Layout();
                        // Frame, rect and text-rect ids are looked up by their decimal string in
                        // the shared maps, so id 8000 reads key "8000".
                        JSONObject frInfo = (JSONObject) frameInfo.get(Integer.toString(frame_ids.getInt(k)));
                        // Only a value of exactly 1 enables auto-adjust; an absent value or any
                        // other value disables it.
                        if (!frInfo.has("autoAdjustText")) {
                            curLayout.autoAdjustText = false;
                        } else {
                            int autoAdjust = frInfo.getInt("autoAdjustText");
                            curLayout.autoAdjustText = autoAdjust == 1;
                        }
                        // size
                        if (!frInfo.has("orient")) { // default orient
                            curLayout.size.width = size.getInt(0);
                            curLayout.size.height = size.getInt(1);
                        } else {
                            int orient = frInfo.getInt("orient");
                            if (orient == 0) {
                                curLayout.size.width = size.getInt(0);
                                curLayout.size.height = size.getInt(1);
                            } else {
                                curLayout.size.width = size.getInt(1);
                                curLayout.size.height = size.getInt(0);
                            }
                        }
                        // Product 32 overrides the size for four frame ids, and other ids keep the
                        // orient-derived size. This runs after the orient step, so these values
                        // win.
                        if (productID == 32) {
                            int sid = frame_ids.getInt(k);
                            switch (sid) {
                                case 8000 :
                                    curLayout.size.width = 349;
                                    curLayout.size.height = 548;
                                    break;
                                case 8001 :
                                    curLayout.size.width = 450;
                                    curLayout.size.height = 450;
                                    break;
                                case 8003 :
                                    curLayout.size.width = 482;
                                    curLayout.size.height = 470;
                                    break;
                                case 8004 :
                                    curLayout.size.width = 420;
                                    curLayout.size.height = 338;
                                    break;
                            }
                        }
                        // clip
                        curLayout.clipL = new float[]{-1, 0, 0, 0};
                        curLayout.clipR = new float[]{-1, 0, 0, 0};
                        // Without a "clip" entry, the clip comes from the product and suffix.
                        // Products not listed leave clip as Layout creates it.
                        if (!frInfo.has("clip")) {
                            switch (productID) {
                                case 0: case 11: case 12: case 13: case 22: case 31: case 35:
                                    curLayout.clip = new float[]{0, 0, 0, 0};
                                    break;
                                case 6:
                                    if (suffix[i].length() == 0) {
                                        curLayout.clip = new float[]{112, 0, 0, 0};
                                    } else {
                                        if (suffix[i].equals("_page")) {
                                            // Frame 2000 on a page spread also forces an 1800 x
                                            // 1800 size, overriding the orient-derived size.
                                            if (frame_ids.getInt(k) == 2000) {
                                                curLayout.clipL = new float[]{25, 25, 25, 25};
                                                curLayout.clipR = new float[]{25, 25, 25, 25};
                                                curLayout.size.width = 1800; curLayout.size.height = 1800;
                                            } else {
                                                curLayout.clipL = new float[]{50, 50, 25, 25};
                                                curLayout.clipR = new float[]{50, 50, 25, 25};
                                            }
                                        } else {
                                            curLayout.clip = new float[]{50, 50, 25, 25};
                                        }
                                    }
                                    break;
                                case 5:
                                case 18: case 19: case 20:
                                case 24:
                                {
                                    curLayout.clip = new float[]{23.6f, 23.6f, 23.6f, 23.6f};
                                    break;
                                }
                                case 3:
                                case 8:
                                {
                                    if (suffix[i].length() == 0) {
                                        curLayout.clip = new float[]{0, 35.4f, 25, 25};
                                    } else {
                                        if (suffix[i].equals("_page")) {
                                            if (frame_ids.getInt(k) == 2000) {
                                                curLayout.clipL = new float[]{25, 25, 25, 25};
                                                curLayout.clipR = new float[]{25, 25, 25, 25};
                                                curLayout.size.width = 1800; curLayout.size.height = 1800;
                                            } else {
                                                curLayout.clipL = new float[]{50, 50, 25, 25};
                                                curLayout.clipR = new float[]{50, 50, 25, 25};
                                            }
                                        } else {
                                            curLayout.clip = new float[]{50, 50, 25, 25};
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                case 4:
                                {
                                    if (suffix[i].length() == 0) {
                                        curLayout.clip = new float[]{0, 35.4f, 25, 25};
                                    } else {
                                        if (suffix[i].equals("_page")) {
                                            if (frame_ids.getInt(k) == 2000) {
                                                // Unlike products 3, 6 and 8, frame 2000 here gets
                                                // mirrored side clips: the left page has 50 in the
                                                // first slot and the right page has 50 in the
                                                // second.
                                                curLayout.clipL = new float[]{50, 0, 25, 25};
                                                curLayout.clipR = new float[]{0, 50, 25, 25};
                                                curLayout.size.width = 1800; curLayout.size.height = 1800;
                                            } else {
                                                curLayout.clipL = new float[]{50, 50, 25, 25};
                                                curLayout.clipR = new float[]{50, 50, 25, 25};
                                            }
                                        } else {
                                            curLayout.clip = new float[]{50, 50, 25, 25};
                                        }
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Values are written into the existing clip array in place, so Layout
                            // must already provide clip with at least as many entries as the JSON
                            // lists.
                            JSONArray clipinfo = (JSONArray)frInfo.get("clip");
                            for (int l=0; l<clipinfo.length(); l++) {
                                curLayout.clip[l] = (float)clipinfo.getDouble(l);
                            }
                        }

                        // Products 50 to 57 set fixed sizes for the listed frame ids after the
                        // orient and clip steps, so these sizes ignore orient. Ids that are not
                        // listed keep their earlier size.
                        if (productID >= 50 && productID <= 57) {
                            switch (frame_ids.getInt(k)) {
                                case 8040:
                                case 8045:
                                case 8051:
                                case 8077:
                                case 8078:
                                    curLayout.size.width = 1600;
                                    curLayout.size.height = 2400;
                                    break;
                                case 8043:
                                case 8049:
                                case 8055:
                                    curLayout.size.width = 4050;
                                    curLayout.size.height = 900;
                                    break;
                                case 8020:
                                case 8044:
                                case 8050:
                                case 8056:
                                case 8058:
                                case 8059:
                                case 8060:
                                case 8061:
                                case 8062:
                                case 8063:
                                case 8064:
                                case 8065:
                                case 8066:
                                case 8067:
                                case 8068:
                                case 8069:
                                case 8070:
                                case 8071:
                                case 8072:
                                case 8073:
                                case 8074:
                                case 8075:
                                case 8076:
                                case 8900:
                                case 8901:
                                case 8902:
                                    curLayout.size.width = 2000;
                                    curLayout.size.height = 2000;
                                    break;
                                case 8042:
                                case 8048:
                                case 8054:
                                case 8083:
                                case 8084:
                                    curLayout.size.width = 2400;
                                    curLayout.size.height = 1200;
                                    break;
                                case 8041:
                                case 8046:
                                case 8052:
                                case 8079:
                                case 8080:
                                    curLayout.size.width = 2400;
                                    curLayout.size.height = 1600;
                                    break;
                                case 8021:
                                case 8047:
                                case 8053:
                                case 8057:
                                case 8081:
                                case 8082:
                                    curLayout.size.width = 3600;
                                    curLayout.size.height = 1200;
                                    break;
                                case 8085:
                                    curLayout.size.width = 948;
                                    curLayout.size.height = 1248;
                                    break;
                                case 8086:
                                    curLayout.size.width = 1248;
                                    curLayout.size.height = 948;
                                    break;
                                case 8087:
                                    curLayout.size.width = 1248;
                                    curLayout.size.height = 1248;
                                    break;
                                case 8088:
                                    curLayout.size.width = 1248;
                                    curLayout.size.height = 1848;
                                    break;
                                case 8089:
                                    curLayout.size.width = 1848;
                                    curLayout.size.height = 1248;
                                    break;
                                case 8090:
                                    curLayout.size.width = 1848;
                                    curLayout.size.height = 1848;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // outline
                        curLayout.outlineNameL = ""; curLayout.outlineNameR = "";
                        // Without "outlineName", the name comes from the product and suffix: "" is
                        // the cover, "_page" sets the left and right names, and anything else is
                        // the back. Products not listed leave outlineName as Layout creates it.
                        if (!frInfo.has("outlineName")) {
                            switch (productID) {
                                case 2:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/web_book3_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/web_book2_page_left.png";
                                        curLayout.outlineNameR = "book/web_book2_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/web_book3_back.png";
                                    break;
                                case 3:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book3_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book3_page_left.png";
                                        curLayout.outlineNameR = "book/app_book3_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book3_back.png";
                                    break;
                                case 4:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book3_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book4_page_left.png";
                                        curLayout.outlineNameR = "book/app_book4_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book3_back.png";
                                    break;
                                case 5:
                                    curLayout.outlineNameL = "book/app_book5_background.png";
                                    curLayout.outlineNameR = "book/app_book5_background.png";
                                    break;
                                case 6:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book6_page_right.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book6_page_right.png";
                                        curLayout.outlineNameR = "book/app_book6_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book6_page_right.png";
                                    break;
                                case 8:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book8_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book3_page_left.png";
                                        curLayout.outlineNameR = "book/app_book3_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book8_back.png";
                                    break;
                                case 11:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/note_outline_cover.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/note_outline_pageL.png";
                                        curLayout.outlineNameR = "book/note_outline_pageR.png";
                                    }
                                    else curLayout.outlineName = "book/note_outline_back.png";
                                    break;
                                case 18: case 19: curLayout.outlineName = "calendar/calendar2_preview.png"; break;
                                case 20: case 24: curLayout.outlineName = "calendar/calendar1_preview.png"; break;
                                case 22: curLayout.outlineName = "photosticker/valreto_mask_7001.png"; break;
                            }
                        } else {
                            curLayout.outlineName = frInfo.getString("outlineName");
                        }
                        // outline image
                        curLayout.outlineImgL = null; curLayout.outlineImgR = null;
                        // This block runs after the outline name is settled. For products 0, 12,
                        // 13, 31 and 35 it overwrites outlineName with a mask path that matches
                        // the orientation, even when the frame's JSON supplied its own
                        // outlineName. Keep the two blocks in this order.
                        if (!frInfo.has("outlineImg")) {
                            switch (productID) {
                                case 0:
                                    if (!frInfo.has("orient")) {
                                        curLayout.outlineName = "photo4x6/IP5mask_port_0.png";
                                        curLayout.outlineImg = OutlineInfo.photo.outlineImgP;
                                    } else {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo4x6/IP5mask_port_0.png";
                                            curLayout.outlineImg = OutlineInfo.photo.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo4x6/IP5mask_land_0.png";
                                            curLayout.outlineImg = OutlineInfo.photo.outlineImgL;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book3.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book3.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book3.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book3.outlineImgBack;
                                    break;

                                case 2:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book2.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book2.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book2.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book2.outlineImgBack;
                                    break;
                                case 4:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book4.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book4.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book4.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book4.outlineImgBack;
                                    break;
                                case 5:
                                    curLayout.outlineImgL = OutlineInfo.book5.outlineImgPageL;
                                    curLayout.outlineImgR = OutlineInfo.book5.outlineImgPageR;
                                    break;
                                case 6:
                                    // Product 6 reuses book3's right-page outline for the cover,
                                    // both page sides and the back.
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book3.outlineImgPageR;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book3.outlineImgPageR;
                                        curLayout.outlineImgR = OutlineInfo.book3.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book3.outlineImgPageR;
                                    break;
                                case 8:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book8.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book8.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book8.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book8.outlineImgBack;
                                    break;
                                case 11:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.note1.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.note1.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.note1.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.note1.outlineImgBack;
                                    break;
                                case 18: case 19:
                                    curLayout.outlineImg = OutlineInfo.calendar2.outlineImg;
                                    break;
                                case 20: case 24:
                                    curLayout.outlineImg = OutlineInfo.calendar1.outlineImg;
                                    break;
                                case 22:
                                    curLayout.outlineImg = OutlineInfo.photosticker.outlineImg;
                                    break;
                                case 12:
                                    if (!frInfo.has("orient")) {
                                        curLayout.outlineName = "photo4x6/IP5mask_port_0_sanrio.png";
                                        curLayout.outlineImg = OutlineInfo.sanrio.outlineImgP;
                                    } else {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo4x6/IP5mask_port_0_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrio.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo4x6/IP5mask_land_0_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrio.outlineImgL;
                                        }
                                    }
                                    break;
                                case 13:
                                    if (!frInfo.has("orient")) {
                                        curLayout.outlineName = "photo3x4/valreto_3x4_port_sanrio.png";
                                        curLayout.outlineImg = OutlineInfo.sanrioS.outlineImgP;
                                    } else {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo3x4/valreto_3x4_port_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrioS.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo3x4/valreto_3x4_land_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrioS.outlineImgL;
                                        }
                                    }
                                    break;
                                case 31:
                                    if (frInfo.has("orient")) {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo3x4/nuphoto_3x4_port_IP5_background.png";
                                            curLayout.outlineImg = OutlineInfo.photoS.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo3x4/nuphoto_3x4_land_IP5_background.png";
                                            curLayout.outlineImg = OutlineInfo.photoS.outlineImgL;
                                        }
                                    } else {
                                        curLayout.outlineName = "photo3x4/nuphoto_3x4_port_IP5_background.png";
                                        curLayout.outlineImg = OutlineInfo.photoS.outlineImgP;
                                    }
                                    break;
                                case 35:
                                    if (frInfo.has("orient")) {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "minicard/minicard_mask_port_0.png";
                                            curLayout.outlineImg = OutlineInfo.photoM.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "minicard/minicard_mask_land_0.png";
                                            curLayout.outlineImg = OutlineInfo.photoM.outlineImgL;
                                        }
                                    } else {
                                        curLayout.outlineName = "minicard/minicard_mask_port_0.png";
                                        curLayout.outlineImg = OutlineInfo.photoM.outlineImgP;
                                    }
                                    break;
                            }
                        } else {
                            // Outline values from JSON are read as integers in their given order;
                            // an empty array gives an empty outlineImg.
                            JSONArray outlineImg = (JSONArray) frInfo.get("outlineImg");
                            curLayout.outlineImg = new int[outlineImg.length()];
                            for (int l=0; l<outlineImg.length(); l++) {
                                curLayout.outlineImg[l] = outlineImg.getInt(l);
                            }
                            // For product 56, the shared OutlineInfo.canvas7 array replaces the
                            // values just parsed from JSON. Arrays are assigned by reference, so
                            // every such layout holds the same array.
                            if (productID == 56) {
                                curLayout.outlineImg = OutlineInfo.canvas7.outlineImg;
                            }
                        }
                        // img pos
                        curLayout.image = frInfo.getString("url");
                        // The type is built by concatenating one code per rect in rect_ids order,
                        // using "S0" for any rect without a type, so three untyped rects give
                        // "S0S0S0". imgPos keeps the same order, so position n in imgPos goes with
                        // code n.
                        curLayout.type = "";
                        curLayout.imgPos = new ArrayList<>();
                        JSONArray rect_frame = (JSONArray) frInfo.get("rect_ids");
                        for (int l=0; l<rect_frame.length(); l++) {
                            JSONObject rectInfo = (JSONObject) rect_ids.get(Integer.toString(rect_frame.getInt(l)));
                            if (rectInfo.has("type")) curLayout.type +=  rectInfo.getString("type");
                            else curLayout.type += "S0";
                            JSONArray rect = (JSONArray) rectInfo.get("rect");
                            // The four rect values are passed to ImgPos in their JSON order.
                            FrameModels.Layout.ImgPos curImgPos = new FrameModels.Layout.ImgPos(rect.getInt(0), rect.getInt(1), rect.getInt(2), rect.getInt(3));
                            curLayout.imgPos.add(curImgPos);
                        }
                        // text pos
                        curLayout.textPos = new ArrayList<>();
                        if (frInfo.has("tx_rect_ids")) {
                            JSONArray tx_rect_frame = (JSONArray) frInfo.get("tx_rect_ids");
                            for (int l=0; l<tx_rect_frame.length(); l++) {
                                JSONObject txInfo = (JSONObject) tx_rect_ids.get(Integer.toString(tx_rect_frame.getInt(l)));
                                JSONArray rect = (JSONArray) txInfo.get("rect");
                                JSONArray txSz = (JSONArray) txInfo.get("size");
                                FrameModels.Layout.TextPos txPos = new FrameModels.Layout.TextPos();
                                txPos.x = rect.getInt(0); txPos.y = rect.getInt(1);
                                txPos.w = rect.getInt(2); txPos.h = rect.getInt(3);
                                // The size array takes whatever length the JSON gives, including
                                // zero.
                                txPos.size = new int[txSz.length()];
                                for (int m=0; m<txSz.length(); m++) txPos.size[m] = txSz.getInt(m);
                                // orientation and singleLine default to 0 when absent.
                                if (txInfo.has("orientation")) txPos.orientation = txInfo.getInt("orientation");
                                else txPos.orientation = 0;
                                if (txInfo.has("singleLine")) txPos.singleLine = txInfo.getInt("singleLine");
                                else txPos.singleLine = 0;
                                // A negative height marks the text box. The two negations can
                                // cancel: on product 22 with overlap 1, an h of 120 becomes -120
                                // and then 120 again.
                                if (txInfo.has("overlap") && txInfo.getInt("overlap") == 1) txPos.h *= -1;
                                if (productID == 22) txPos.h *= -1;
                                curLayout.textPos.add(txPos);
                            }
                        }
                        // Without "sid", the first rect id is used. An empty rect_ids list then
                        // throws JSONException, which ends this suffix.
                        if (!frInfo.has("sid")) curLayout.sid = rect_frame.getInt(0);
                        else curLayout.sid = frInfo.getInt("sid");
                        curBorder.layouts.add(curLayout);
                    }
                    // A group is added only after all its frames parse. A JSONException anywhere
                    // in a group drops that group and every later group for the same suffix, while
                    // groups already added stay.
                    if (i == 0) curBorderInfoCover.add(curBorder);
                    else if (i == 1) curBorderInfoPage.add(curBorder);
                    else if (i == 2) curBorderInfoBack.add(curBorder);
                }
            } catch (JSONException e) {
                // malformed data: skip the rest of this suffix
            }
        }
        // Lists are aliased, not copied: with no page groups, the page list becomes the very same
        // object as the cover list, so a change to one shows in the other. A suffix whose data is
        // missing or malformed ends up empty or short here, because its exception was caught.
        if (curBorderInfoPage.size() == 0) curBorderInfoPage = curBorderInfoCover;
        // Runs after the page fallback, so with neither page nor back groups the back list is also
        // the cover list.
        if (curBorderInfoBack.size() == 0) curBorderInfoBack = curBorderInfoPage;
    }

}
