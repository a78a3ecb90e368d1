/*
 * Pairs a device font with a fixed colour and draws either whole strings or a char range under a
 * narrowed clip. A VCENTER anchor becomes TOP with the y shifted up by half the font height.
 * wrapText returns the characters with per-line start and end offsets, which fit the start/end
 * arguments of the clipped drawText.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A device font drawn in its own colour, with word wrapping.
public final class Font2 {
    private final Font font;
    private final int color;

    public Font2(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public int height() {
        return font.getHeight();
    }

    // width of the widest character
    public int width() {
        return font.charWidth('W');
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, textY(y, anchor), textAnchor(anchor));
    }

    // Draws text[start..end) clipped to the given rectangle.
    public void drawText(Graphics g, char[] text, int start, int end, int x, int y, int clipX, int clipY, int clipW,
            int clipH, int anchor) {
        // clipRect only intersects the current clip, so the caller's clip is saved here and
        // restored after drawing.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        g.setFont(font);
        g.setColor(color);
        g.drawChars(text, start, end - start, x, textY(y, anchor), textAnchor(anchor));
        g.setClip(cx, cy, cw, ch);
    }

    // Wraps the text at spaces and newlines: {characters, line starts, line ends}.
    public char[][] wrapText(String text, int width) {
        char[] chars = text.toCharArray();
        // A text of n characters yields at most n lines, because each pass advances start by at
        // least one; offsets are stored as chars.
        char[] starts = new char[chars.length + 1];
        char[] ends = new char[chars.length + 1];
        int lines = 0;
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lastBreak = -1;
            while (end < chars.length && chars[end] != '\n') {
                if (chars[end] == ' ') lastBreak = end;
                // The end > start test keeps at least one character per line even when it alone is
                // too wide. For "ab cd", if five characters overflow, the space at 2 becomes the
                // end, giving "ab", then "cd" from 3.
                if (font.charsWidth(chars, start, end - start + 1) > width && end > start) {
                    if (lastBreak > start) end = lastBreak;
                    break;
                }
                end++;
            }
            starts[lines] = (char) start;
            ends[lines++] = (char) end;
            // The one space or newline ending a line is skipped and belongs to neither line.
            start = end < chars.length && (chars[end] == ' ' || chars[end] == '\n') ? end + 1 : end;
        }
        char[] lineStarts = new char[lines];
        char[] lineEnds = new char[lines];
        System.arraycopy(starts, 0, lineStarts, 0, lines);
        System.arraycopy(ends, 0, lineEnds, 0, lines);
        return new char[][] { chars, lineStarts, lineEnds };
    }

    // Device fonts take no VCENTER: centre on the font height instead.
    private int textY(int y, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - font.getHeight() / 2 : y;
    }

    private static int textAnchor(int anchor) {
        // For example, VCENTER|HCENTER becomes TOP|HCENTER.
        return (anchor & Graphics.VCENTER) != 0 ? (anchor & ~Graphics.VCENTER) | Graphics.TOP : anchor;
    }
}
