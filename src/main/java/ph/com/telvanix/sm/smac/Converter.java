package ph.com.telvanix.sm.smac;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text helpers: title-casing names and reading asset files.
 */
public final class Converter {

    /**
     * "JUAN DELA CRUZ" becomes "Juan Dela Cruz"; the spaces between words are kept.
     */
    public static String convertToTitleCaseSplitting(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            out.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
            startOfWord = Character.isWhitespace(c);
        }
        return out.toString();
    }

    /**
     * The whole asset file as UTF-8 text.
     */
    public static String readText(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private Converter() {
    }
}
