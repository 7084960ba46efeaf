import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers shared by the screens: random numbers, images, clipping, bordered and wrapped text, and
 * numbers drawn from digit strips.
 */
public class Util {
    public static Random randomSource = new Random();
    // the number of lines the last wrapText made
    public static int lineCount;
    // the lines drawWrappedText draws; set to null to wrap a new text
    public static String[] wrapCache;
    // a digit strip holds these glyphs in this order, in cells of equal width
    private static final String GLYPHS = "0123456789%-";

    // a number from min to max, both included
    public static int random(int min, int max) {
        // random(0, 1) gives 0 or 1 with even odds and random(3, 3) always 3; max below min makes
        // nextInt throw.
        return min + randomSource.nextInt(max - min + 1);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // An unreadable image gives null, not an exception.
            return null;
        }
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        // The top byte is alpha, honoured because drawRGB gets processAlpha true; one row of
        // pixels is drawn h times.
        int[] row = new int[w];
        for (int i = 0; i < row.length; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, row.length, x, y + i, row.length, 1, true);
        }
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int colour, int borderColour) {
        // The border is the text drawn one pixel left, right, up and down; the text goes on last
        // so it sits on top.
        g.setColor(borderColour);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws s from a strip of cellCount glyphs (digits, then '%' and '-'), one glyph a cell.
     */
    public static void drawDigits(Graphics g, Image img, String s, int x, int y, int cellCount) {
        // A 120 px strip of 12 cells gives 10 px glyphs.
        int w = img.getWidth() / cellCount;
        for (int i = 0; i < s.length(); i++) {
            int cell = GLYPHS.indexOf(s.charAt(i));
            // A character outside the strip is not drawn but still takes its cell's width, leaving
            // a gap.
            if (cell >= 0 && cell < cellCount) {
                g.drawRegion(img, cell * w, 0, w, img.getHeight(), 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void drawNumber(Graphics g, Image img, String s, int x, int y) {
        drawDigits(g, img, s, x, y, GLYPHS.length());
    }

    /**
     * Splits s into lines no wider than width in MainCanvas.font, breaking at each '\n'.
     */
    public static String[] wrapText(String s, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int w = MainCanvas.font.charWidth(c);
            // A line breaks at '\n' or before a character that would overflow; a line always takes
            // at least one character, so one wider than width still gets a line.
            if (c == '\n' || (lineWidth + w > width && line.length() > 0)) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                if (c == '\n') {
                    continue;
                }
            }
            line.append(c);
            lineWidth += w;
        }
        // A trailing '\n' adds no empty line; an empty s gives no lines at all.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        // Set on every call, drawWrappedText's included.
        lineCount = result.length;
        return result;
    }

    // draws lineCount lines from firstLine on, one font height + 2 apart
    public static void drawLines(Graphics g, String[] lines, int x, int y, int firstLine, int lineCount, Font font) {
        g.setFont(font);
        // Lines are a font height plus 2 apart; lineCount here is the parameter, not the static
        // field.
        for (int i = firstLine; i < lines.length && i < firstLine + lineCount; i++) {
            g.drawString(lines[i], x, y + (i - firstLine) * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawWrappedText(Graphics g, String s, int width, int x, int y, int firstLine, int lineCount) {
        // While a cache exists, s and width are ignored.
        if (wrapCache == null) {
            wrapCache = wrapText(s, width);
        }
        drawLines(g, wrapCache, x, y, firstLine, lineCount, MainCanvas.font);
    }
}
