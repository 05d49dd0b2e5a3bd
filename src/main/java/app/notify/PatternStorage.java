package app.notify;

import android.content.Context;

/**
 * Keeps the pattern string in a private preferences file. Each char is stored shifted by '0',
 * since the XML file can't hold the control chars the pattern uses.
 */
public class PatternStorage {

    public static String loadPattern(Context context) {
        String stored = context.getSharedPreferences("pattern", Context.MODE_PRIVATE)
                .getString("pattern", null);
        if (stored == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : stored.toCharArray()) sb.append((char) (c - '0'));
        return sb.toString();
    }

    public static void savePattern(String pattern, Context context) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) sb.append((char) (c + '0'));
        context.getSharedPreferences("pattern", Context.MODE_PRIVATE).edit()
                .putString("pattern", sb.toString()).commit();
    }
}
