package tw.com.valreto.valreto;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from assets/fonts, cached by path. markAsIconContainer puts the icon font
 * (fonts/icon.ttf) on a TextView or on every TextView inside a ViewGroup; markAsIconContainerN
 * does the same with the second icon font (fonts/iconN.ttf).
 */
public class FontManager {
    static final String ICON = "fonts/icon.ttf";
    static final String ICON_N = "fonts/iconN.ttf";
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    // missing asset: fall back to the default face
                    typeface = Typeface.DEFAULT;
                }
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    public static void markAsIconContainer(View v) {
        setTypeface(v, getTypeface(v.getContext(), ICON));
    }

    public static void markAsIconContainerN(View v) {
        setTypeface(v, getTypeface(v.getContext(), ICON_N));
    }

    static void setTypeface(View v, Typeface typeface) {
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
