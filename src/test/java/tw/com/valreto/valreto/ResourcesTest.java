/*
 * Inflates every layout from the app's own res/layout folder under the app theme, each into a
 * throwaway FrameLayout, and gathers all failures so that one assertion reports every broken
 * layout rather than stopping at the first.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResourcesTest extends AppTestBase {
    @Test
    public void everyAppLayoutInflatesInAppTheme() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(launch(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        List<String> failed = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            // Reflection lists every generated layout id, including ones merged in from libraries,
            // so only names with a matching XML file are inflated; the path is relative to the
            // working directory.
            if (!new File("src/main/res/layout", f.getName() + ".xml").exists()) continue; // a library's layout
            try {
                inflater.inflate(f.getInt(null), new FrameLayout(ctx), true);
            } catch (RuntimeException e) {
                failed.add(f.getName() + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
