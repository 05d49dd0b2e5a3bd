/*
 * Turns a saved pattern string back into PatternView cells in drawing order, one cell per UTF-8
 * byte on a three-column grid; for example, byte 5 gives row 1, column 2.
 */
package app.priletia;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

class PatternParser {

    public static List<PatternView.Cell> parsePattern(String pattern) {
        List<PatternView.Cell> cellPoints = new ArrayList<>();

        try {
            byte[] bytes = pattern.getBytes("UTF-8");
            int length = bytes.length;
            int index = 0;
            while (index < length) {
                byte b = bytes[index];

                // Each byte holds a cell index as row * 3 + column.
                cellPoints.add(PatternView.Cell.of(b / 3, b % 3));

                ++index;
            }
        } catch (UnsupportedEncodingException e) {
        }

        // An empty string returns an empty list.
        return cellPoints;
    }
}
