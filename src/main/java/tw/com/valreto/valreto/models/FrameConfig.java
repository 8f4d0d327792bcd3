/*
 * Returns the frame configuration text that Util.getConfigFromFile loads from
 * config/frameConfig.txt.
 */
package tw.com.valreto.valreto.models;

import tw.com.valreto.valreto.libs.Util;

public class FrameConfig {
    public static String getConfigFromFile() {
        return Util.getConfigFromFile("config/frameConfig.txt");
    }
}
