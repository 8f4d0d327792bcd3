/*
 * Keeps the app's question-and-answer lists in static fields: a default list, a "JP" list, and a
 * current list that points at one of them. initQA fills both lists with built-in content and picks
 * the current one. updateQA replaces each list from a JSON array in AppInfo.appCaps, where each
 * entry is an object with "q" and "a" strings. Every update ends by pointing the current list back
 * at the default list, so a "JP" choice must be made again after updating.
 */
package tw.com.valreto.valreto.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QnAInfo {
    /**
     * One question paired with its answer; both fields are public and can be changed after
     * construction.
     */
    static public class QAItem {
        public String question;
        public String answer;
        public QAItem(String strQ, String strA)
        {
            question = strQ;
            answer = strA;
        }
    }

    static public QAItem[] qaArrayDefault;
    static public QAItem[] qaArrayJP;
    /**
     * Holds the same array object as qaArrayDefault or qaArrayJP, not a copy, so it only follows a
     * replaced list once setCurrentQA or initQA assigns it again.
     */
    static public QAItem[] qaArrayCurrent;

    /**
     * Because each updateQAContent call resets the current list, the current list always ends on
     * the default list after this, even if "JP" was chosen before.
     */
    static public void updateQA() {
        updateQAContent("qa_default");
        updateQAContent("qa_jp");
    }

    /**
     * The mode string is both the appCaps key and the switch label; a key present in appCaps but
     * not listed in the switch is read and then ignored.
     */
    static public void updateQAContent(String mode) {
        if (AppInfo.appCaps.has(mode)) {
            JSONArray qaAry;
            JSONObject qaData;
            QAItem[] items;
            try {
                qaAry = AppInfo.appCaps.getJSONArray(mode);
                // An empty array keeps the previous list: for example, "qa_jp": [] leaves
                // qaArrayJP as it was rather than clearing it.
                if (qaAry.length() > 0) {
                    switch (mode) {
                        case "qa_default":
                            // The new array replaces the old one only after every entry is read. If
                            // an entry lacks "q" or "a", the JSONException ends the loop and the old
                            // list stays in place.
                            items = new QAItem[qaAry.length()];
                            for (int i = 0; i < qaAry.length(); i++) {
                                qaData = qaAry.getJSONObject(i);
                                items[i] = new QAItem(qaData.getString("q"), qaData.getString("a"));
                            }
                            qaArrayDefault = items;
                            break;
                        case "qa_jp":
                            // Same rule as the default case: qaArrayJP is replaced only after
                            // every entry has been parsed.
                            items = new QAItem[qaAry.length()];
                            for (int i = 0; i < qaAry.length(); i++) {
                                qaData = qaAry.getJSONObject(i);
                                items[i] = new QAItem(qaData.getString("q"), qaData.getString("a"));
                            }
                            qaArrayJP = items;
                            break;
                    }
                }
            } catch (JSONException ee) {
            }
        }
        // Runs whether or not the key was found or parsed, so the current list is reset to the
        // default list on every call.
        setCurrentQA("");
    }

    /**
     * The argument is read as a language code: null or any value other than "JP" selects the
     * default list. Both lists are rebuilt from built-in content, which discards anything loaded
     * earlier by updateQA.
     */
    static public void initQA(String url)
    {
        initQADefault();
        initQAJP();
        if (url != null) {
            switch (url) {
                case "JP":
                    qaArrayCurrent = qaArrayJP;
                    break;
                default:
                    qaArrayCurrent = qaArrayDefault;
                    break;
            }
        } else
            qaArrayCurrent = qaArrayDefault;
    }

    /**
     * lang must not be null, because a switch on a null String throws NullPointerException; the
     * empty string, as used by updateQAContent, selects the default list.
     */
    static public void setCurrentQA(String lang)
    {
        switch (lang) {
            case "JP":
                qaArrayCurrent = qaArrayJP;
                break;
            default:
                qaArrayCurrent = qaArrayDefault;
                break;
        }
    }

    static public void initQADefault()
    {
        // Built-in default entries, kept in array order, that stay in use until updateQAContent
        // loads a non-empty, fully parsed "qa_default" array.
        qaArrayDefault = new QAItem[]{

                new QAItem("valreTo 和 nuSquare App 沖洗相片的價錢?",
                        "皆為每張照片 3元, 運費 45元"),
                new QAItem("沖洗相片的時間需要多久?",
                        "1 至 4 個工作天，以郵局掛號或物流送達；收件人請記得填真名，以免掛號查無此人退件"),
                new QAItem("和去超商或一般沖洗店洗相片有什麼不同?",
                        "隨時隨地都可以透過App沖洗，不用再跑去店面，也省去使用記憶卡或是傳輸線的麻煩；此外，相片直接送達指定地址，分享給親友更方便。 超商沖印的品質較差，我們和傳統沖印店製程相同，AppStore4.8顆星滿意度，品質有保證。"),
                new QAItem("智慧型手機拍出來的照片沖洗品質如何?",
                        "在戶外及光線充足環境下所拍攝的相片，智慧型手機相機 的品質已經達到一般數位相機的水準；此外，由於 valreTo App 針對不同款式的智慧型手機相機分別作色彩及銳利度之最佳化處理，讓沖洗出來的相片品質比一般沖洗店更佳；不過，在光線不足的環境下，智慧型手機拍攝相片中的雜訊還是比數位相機高一些"),
                new QAItem("可以沖洗滿版的相片嗎?",
                        "目前最新版本的 valreTo APP 已提供成品預覽功能，每一張照片皆可各別設定為有邊框或是滿版的樣式，3x4吋小卡沒有滿版，都要有邊框，4x6吋大卡有支援滿版"),
                new QAItem("可以沖洗 Instagram 的相片嗎?",
                        "可以，建議您選擇 \"白邊簡約\" 的設定"),
                new QAItem("為什麼只提供珍珠版面?",
                        "我們採用質感和成本都比較高的頂級珍珠面版相紙，除了讓您珍貴的回憶可以被妥善地被保存外，也可避免發生亮面相片容易留下指紋的問題"),
                new QAItem("可以沖洗不是智慧型手機拍出來相片嗎?",
                        "我們也有電腦版，https://photo-print.example/chrome，您也可以上傳到Google相簿，手機APP都可以讀取喔，透過 App 來沖洗相片"),
                new QAItem("相片可以寄到國外嗎?",
                        "您可以在全世界有網路的地方使用 valreTo 或 nuSquare App 來沖洗相片，但相片送達的地址只限 大陸,香港,澳門,新加坡 及 台灣地區"),
                new QAItem("關於相片的版權?",
                        "相片以及數位照片都具有版權，未經過擁有者同意而複製照片將觸及法律條規，若有侵權行為或第三者質疑時，使用者應自負法律責任，與 valreTo 無關"),
                new QAItem("關於退換貨?",
                        "消費者於收到購買產品時，在未經使用發現非人為惡意損壞之瑕疵，valreTo 將依法於使用者收受產品七日內，視實際發生情況提供適宜的產品處理辦法"),
                new QAItem("關於網路相簿服務?",
                        "為了方便您分享和觀看上傳過的照片，我們提供 網路相簿 (需登入才可以使用；可自行設定為個人或公開相簿，預設為個人相簿)；若您不想使用此服務，可於完成訂單後自行至 網路相簿   (http://photo-print.example/album)  刪除相本 ，網路相簿的內容 並不保證 不會刪除，請使用其它照片備份服務備份您的照片，一般而言，超過1年以上，我們才可能刪除照片"),
                new QAItem("信用卡付款問題?",
                        "valreTo/nuSquare APP 的金流系統由國泰世華銀行提供，您將於安全連線下於國泰世華銀行頁面輸入您的信用卡, APP 並不會儲存您的信用卡卡號 Visa金融卡也可以用來付款"),
                new QAItem("加入會員問題?",
                        "若您是第一次使用 valreTo APP， 照片上傳後，會員帳號和密碼會以簡訊傳到您訂單上的手機號碼"),
                new QAItem("4x6 和 3x4小卡 沖洗相片的尺寸?",
                        "4x6（標準 4x6 相片） 和 3x4 沖印的尺寸分別為 15.2 x 10.1 cm 以及 10.1 x 7.6 cm, 小卡為本公司獨創特色尺寸, 小巧可愛, 非拍立得尺寸, 不適合放皮夾"),
                new QAItem("如何修改訂單的付款方式呢?",
                        "若您原本的訂單是選用轉帳付款, 您可以在APP的查詢訂單頁面最下方, 點選 \"加洗一份\" 就可以修改成其它的付款方式囉, 原本的轉帳訂單只要十日內沒有匯款就會自動取消"),
                new QAItem("轉帳的訂單因太久沒匯款逾期了怎麼辦?",
                        "您可以在APP的查詢訂單頁面最下方, 點選 \"加洗一份\" 就可以取得新的有效匯款帳號囉, 原本的轉帳訂單只要十日內沒有匯款就會自動取消"),
                new QAItem("已經完成訂單後, 可以再修改訂單寄送住址和照片嗎?",
                        "目前系統一旦完成訂單後, 就無法再作修改囉, 所以送出訂單前, 請記得要確認資料無誤喔"),
                new QAItem("可以合併訂單嗎?",
                        "在 APP/Web 填寫訂單頁面 先選擇 \"加入購物車\", 訂單要記得輸入同一個電話, 之後再到 \"查詢訂單\" 頁面, 勾選想要合併的訂單下單寄送 (拍立洗 和 幸福小卡 不支援合併喔), 我們全系列商品皆可再nuPhoto APP中選購"),
                new QAItem("可以單獨購買相本嗎?",
                        "可以，請選擇4x6吋照片產品,不要選擇任何照片,進入任一相簿,按右上角的下一步,您可以在APP填寫訂單頁面下方加選相本喔~")};
    }
    static public void initQAJP()
    {
        // The built-in JP list has no entries, so choosing "JP" before a successful "qa_jp" update
        // gives an empty current list, not null.
        qaArrayJP = new QAItem[]{
        };
    }
}
