/*
 * Turns text containing $-escapes into packed glyph codes and wraps them into lines no wider than
 * a limit, for drawing with the bitmap font. setText measures each glyph with
 * BitmapFont.charWidth, while layoutText counts width units scaled by unitWidth. Both fill glyphs
 * with the visible codes in order and lines with pairs of first glyph index and width. Both skip
 * all work when called again with the same text and font instances and the same width. setMovie
 * stores a length, speed and starting frame and mirrors whether a movie is set in a config flag.
 */
package unnamed;

public final class TextFormatter {
    public char[] charBuffer;
    public int maxWidth;
    private int unitWidth = 0;
    public int lineGap = BitmapFont.fontHeight;
    /**
     * Two ints per line, the index of its first glyph and its width, so lineCount returns half the
     * size.
     */
    public IntStack lines;
    /**
     * Packed codes of the visible characters in order; a line's glyphs run from its start index up
     * to the next line's start.
     */
    public IntStack glyphs;
    public int movieLength;
    public int movieSpeed;
    public int frame;
    public int offset;
    public String fontName;
    private String text;
    /**
     * Running sum of glyph widths, added to by every layout pass that is not skipped as a repeat
     * call.
     */
    private int totalWidth;

    /**
     * Same layout as setText but in width units: characters up to code 255 count 1 unit and higher
     * ones count 2, line widths are stored as units times unitWidth, and maxWidth is a unit count.
     * Only runs of ASCII letters, digits and the listed operator signs are measured as words,
     * scanning at most maxWidth characters ahead.
     */
    private void layoutText(String text, String fontName, int maxWidth, int color) {
        if (this.text == text && this.fontName == fontName && this.maxWidth == maxWidth) {
            return;
        }

        this.text = text;
        this.fontName = fontName;
        this.maxWidth = maxWidth;
        this.charBuffer = new char[maxWidth + 1];
        this.glyphs.size = 0;
        this.lines.size = 0;
        int attribute = 0;
        int icon = 0;
        IntStack codes = new IntStack(text.length());

        // "$A", "$C" and "$I" take a two-character argument, "$N" starts a new line
        for (int pos = 0; pos < text.length(); pos++) {
            char ch;
            if ((ch = text.charAt(pos)) == '$') {
                switch (text.charAt(++pos)) {
                    case 'a', 'A' -> {
                        attribute = RandomPool.parseIntRange(text, pos + 1, pos + 3);
                        pos += 2;
                    }
                    case 'i', 'I' -> {
                        icon = RandomPool.parseIntRange(text, pos + 1, pos + 3) + 1;
                        codes.push(805306368);
                        pos += 2;
                    }
                    case 'c', 'C' -> {
                        color = RandomPool.parseIntRange(text, pos + 1, pos + 3);
                        pos += 2;
                    }
                    case 'n', 'N' -> {
                        codes.push(0);
                    }
                }
            } else {
                if (ch < '\u0080') {
                    ++this.totalWidth;
                } else {
                    this.totalWidth += 2;
                }

                // character in the high half, attribute, color and icon below
                int code = ch << 16 | attribute << 12 | color << 6 | icon;
                icon = 0;
                codes.push(code);
            }
        }

        int lineWidth = 0;
        int glyphCount = 0;
        int lineStart = 0;
        int afterBreak = 0;

        for (int index = 0; index < codes.size; index++) {
            int code;
            int charCode;
            int units = (charCode = (code = codes.items[index]) >>> 16 & 0xffff) > 255 ? 2 : 1;
            if (charCode == 0) {
                codes.removeAt(index--);
                if (lineWidth != 0 || afterBreak != 0) {
                    this.lines.push(lineStart);
                    this.lines.push(lineWidth * this.unitWidth);
                    lineStart = index + 1;
                    lineWidth = 0;
                    glyphCount = 0;
                    afterBreak = 1;
                }
            } else {
                int wrapped = 0;
                if (units == 1 && "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-*/=.%".indexOf(charCode) >= 0) {
                    int end;
                    for (end = index + 1; end < codes.size && end - (index + 1) < this.maxWidth && "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-*/=.%".indexOf(codes.items[end] >>> 16 & 0xffff) >= 0; ++end) {
                    }

                    int wordLength = end - (index + 1);
                    // A word whose length would bring the line to maxWidth units wraps before its
                    // first character.
                    if (lineWidth + wordLength >= this.maxWidth) {
                        this.lines.push(lineStart);
                        this.lines.push(lineWidth * this.unitWidth);
                        lineStart = index;
                        lineWidth = 0;
                        wrapped = 1;
                        afterBreak = 0;
                    } else {
                        for (int i = index; i < index + wordLength; ++i) {
                            this.glyphs.push(codes.items[i]);
                            ++lineWidth;
                        }

                        // The word's last character becomes the current code with units forced to
                        // 1, since every word character is a single-unit one.
                        charCode = (code = codes.items[index + wordLength]) >>> 16 & 0xffff;
                        units = 1;
                        index += wordLength;
                    }
                }

                if (lineWidth + units > this.maxWidth) {
                    this.lines.push(lineStart);
                    this.lines.push(lineWidth * this.unitWidth);
                    lineStart = index;
                    lineWidth = 0;
                    wrapped = 1;
                    afterBreak = 0;
                }

                if (lineWidth == 0 && glyphCount > 0 && index > 0 && " ,.!?:;'\"])".indexOf(charCode) >= 0) {
                    int last = this.lines.size - 1;
                    this.lines.items[last] += units * this.unitWidth;
                    this.glyphs.push(code);
                    ++lineStart;
                } else {
                    if (lineWidth == 0 && wrapped != 0) {
                        int previous = codes.items[index - 1] >>> 16 & 0xffff;
                        if ("([\"'".indexOf(previous) >= 0) {
                            units = previous > 255 ? 2 : 1;
                            int last = this.lines.size - 1;
                            this.lines.items[last] -= units * this.unitWidth;
                            --lineStart;
                        }
                    }

                    lineWidth += units;
                    ++glyphCount;
                    this.glyphs.push(code);
                }
            }
        }

        this.lines.push(lineStart);
        this.lines.push(lineWidth * this.unitWidth);
        int last = this.lines.size - 1;
        if (this.lines.items[last] == 0) {
            this.lines.removeAt(last--);
            this.lines.removeAt(last);
        }
    }

    public final int lineCount() {
        return this.lines.size / 2;
    }

    public TextFormatter() {
        // A width unit is half of lineGap, which starts as the bitmap font height.
        this.unitWidth = this.lineGap / 2;
        this.glyphs = new IntStack();
        this.lines = new IntStack();
    }

    public final boolean hasMovie() {
        return this.movieLength > 0;
    }

    public final int getTotalWidth() {
        return this.totalWidth;
    }

    /**
     * frame starts at length and offset at 0; the textMovie config flag records whether length is
     * positive.
     */
    public final void setMovie(int length, int speed) {
        this.movieLength = length;
        this.movieSpeed = speed;
        this.frame = length;
        this.offset = 0;
        Config.setFlag("textMovie", length > 0);
    }

    /**
     * columns is multiplied by eight, so 20 columns give a width limit of 160. A repeat call with
     * the same text and font instances (compared by reference) and the same width returns at once,
     * even if color differs, leaving glyphs, lines and totalWidth as they were.
     */
    public final void setText(String text, String fontName, int columns, int color) {
        int maxWidth = columns << 3;
        if (this.text == text && this.fontName == fontName && this.maxWidth == maxWidth) {
            return;
        }

        this.text = text;
        this.fontName = fontName;
        this.maxWidth = maxWidth;
        this.charBuffer = new char[100];
        this.glyphs.size = 0;
        this.lines.size = 0;
        int attribute = 0;
        int icon = 0;
        // Working list of packed codes, including the zero break markers and the icon marker
        // codes, that the second loop reads and edits.
        IntStack codes = new IntStack(text.length());

        // "$A", "$C" and "$I" take a two-character argument, "$N" starts a new line
        for (int pos = 0; pos < text.length(); pos++) {
            char ch;
            if ((ch = text.charAt(pos)) == '$') {
                switch (text.charAt(++pos)) {
                    case 'a', 'A' -> {
                        attribute = RandomPool.parseIntRange(text, pos + 1, pos + 3);
                        pos += 2;
                    }
                    case 'i', 'I' -> {
                        // The icon number is stored plus one, so zero means no icon, and a fixed
                        // marker code is queued before the character that carries it.
                        icon = RandomPool.parseIntRange(text, pos + 1, pos + 3) + 1;
                        codes.push(805306368);
                        pos += 2;
                    }
                    case 'c', 'C' -> {
                        color = RandomPool.parseIntRange(text, pos + 1, pos + 3);
                        pos += 2;
                    }
                    case 'n', 'N' -> {
                        codes.push(0);
                    }
                }
            } else {
                this.totalWidth += BitmapFont.charWidth(ch);
                // character in the high half, attribute, color and icon below
                int code = ch << 16 | attribute << 12 | color << 6 | icon;
                // An icon applies to the next character only.
                icon = 0;
                codes.push(code);
            }
        }

        int lineWidth = 0;
        int glyphCount = 0;
        int lineStart = 0;
        int afterBreak = 0;
        // Index up to which an over-wide word is placed glyph by glyph without being measured
        // again.
        int wordEnd = 0;

        for (int index = 0; index < codes.size; index++) {
            int code;
            int charCode;
            // A zero code is a $N break. It is deleted from codes and index steps back, so the
            // next code is not skipped and glyph indexes keep matching code indexes. A break opens
            // a line only after content or after another break: a leading break, or one right
            // after a wrap, adds nothing, while two breaks in a row leave an empty line.
            if ((charCode = (code = codes.items[index]) >>> 16 & 0xffff) == 0) {
                codes.removeAt(index--);
                if (lineWidth != 0 || afterBreak != 0) {
                    this.lines.push(lineStart);
                    this.lines.push(lineWidth);
                    lineStart = index + 1;
                    lineWidth = 0;
                    glyphCount = 0;
                    afterBreak = 1;
                }
            } else {
                int width = BitmapFont.charWidth((char) charCode);
                int wrapped = 0;
                // Only codes past wordEnd that are not a space, newline, opening bracket or quote
                // start a word. The scan stops before a break marker, newline or opener, or stops
                // at a space whose width it includes. For example, in "ab cd", starting at a it
                // measures a, b and the space.
                if ("\n ([\"'".indexOf(charCode) < 0 && index >= wordEnd) {
                    int wordWidth = width;
                    StringBuffer buffer = new StringBuffer();
                    int end;
                    for (end = index + 1; end < codes.size; ++end) {
                        int next = codes.items[end] >>> 16 & 0xffff;
                        if ("\0\n([\"'".indexOf(next) >= 0) {
                            break;
                        }

                        wordWidth += BitmapFont.charWidth((char) next);
                        if (next == 32) {
                            break;
                        }

                        buffer.append((char) next);
                    }

                    int wordLength = end - (index + 1);
                    // A word reaching maxWidth moves to a new line; from there it goes on a glyph at
                    // a time, so a word wider than a line is broken only where a glyph does not fit.
                    if (lineWidth + wordWidth >= maxWidth) {
                        if (lineWidth != 0) {
                            this.lines.push(lineStart);
                            this.lines.push(lineWidth);
                            lineStart = index;
                            lineWidth = 0;
                            wrapped = 1;
                            afterBreak = 0;
                        }
                        wordEnd = end;
                    } else {
                        // The word fits, so its characters except the last are placed now. The
                        // last one becomes the current code, and the steps below place it so their
                        // checks still apply to it.
                        for (int i = index; i < index + wordLength; ++i) {
                            this.glyphs.push(codes.items[i]);
                            lineWidth += BitmapFont.charWidth((char) (codes.items[i] >>> 16 & 0xffff));
                        }

                        width = BitmapFont.charWidth((char) (charCode = (code = codes.items[index + wordLength]) >>> 16 & 0xffff));
                        index += wordLength;
                    }
                }

                // A single glyph that would overflow starts a new line; this includes each glyph
                // of a word wider than the line.
                if (lineWidth + width > maxWidth) {
                    this.lines.push(lineStart);
                    this.lines.push(lineWidth);
                    lineStart = index;
                    lineWidth = 0;
                    wrapped = 1;
                    afterBreak = 0;
                }

                // Closing punctuation or a space that would begin a wrapped line hangs on the
                // previous line instead. Its width is added there and lineStart moves past it,
                // while lineWidth stays 0, so several such glyphs in a row all hang. glyphCount is
                // reset only by $N, so nothing hangs onto a line that $N ended.
                if (lineWidth == 0 && glyphCount > 0 && index > 0 && " ,.!?:;'\"])".indexOf(charCode) >= 0) {
                    int last = this.lines.size - 1;
                    this.lines.items[last] += width;
                    this.glyphs.push(code);
                    ++lineStart;
                } else {
                    // After a wrap, an opening bracket or quote that ended the previous line moves
                    // down: its width leaves that line and lineStart steps back to include it.
                    if (lineWidth == 0 && wrapped != 0 && index > 0) {
                        int previous = codes.items[index - 1] >>> 16 & 0xffff;
                        if ("([\"'".indexOf(previous) >= 0) {
                            width = BitmapFont.charWidth((char) previous);
                            int last = this.lines.size - 1;
                            this.lines.items[last] -= width;
                            --lineStart;
                        }
                    }

                    lineWidth += width;
                    ++glyphCount;
                    this.glyphs.push(code);
                }
            }
        }

        // The last line is always pushed, then dropped again if its width is zero, removing the
        // width and then the start.
        this.lines.push(lineStart);
        this.lines.push(lineWidth);
        int last = this.lines.size - 1;
        if (this.lines.items[last] == 0) {
            this.lines.removeAt(last--);
            this.lines.removeAt(last);
        }
    }
}
