package com.squareup.picasso;

/**
 * Lives in Picasso's package because Picasso.cache is package-private (Picasso 2.5.2).
 */
public class PicassoTool {
    /** Empties the memory cache of p; a null p (no PicassoView built yet) is ignored. */
    public static void clearCache(Picasso p) {
        if (p != null) {
            p.cache.clear();
        }
    }
}
