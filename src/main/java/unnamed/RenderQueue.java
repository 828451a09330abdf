/*
 * Collects drawing operations into a fixed pool of reusable command records and replays them later
 * onto a Graphics. Each add method takes the next free record from the pool, fills its numeric
 * slots and data reference, and appends it to the currently selected one of ten buffers; render
 * walks the buffers and dispatches each record by its type code; flushBuffers empties the buffers
 * and returns records to the pool. beginBuffering and endBuffering switch all of this to buffer 0,
 * so a nested batch can be drawn into another Graphics and discarded without touching commands
 * already queued in buffers 1 to 9.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RenderQueue {
    /**
     * Buffer selected before beginBuffering, restored by endBuffering.
     */
    private static int savedBufferIndex;
    /**
     * Target passed to beginBuffering; endBuffering renders buffer 0 into it, then drops the
     * reference.
     */
    private static Graphics graphics;
    /**
     * True between beginBuffering and endBuffering; it changes what render draws and what
     * flushBuffers clears, and makes setBufferIndex throw.
     */
    private static boolean bufferMode;
    /**
     * Pool of 256 records reused each frame; commandCount is the next free slot and no add method
     * checks it, so queuing a 257th command before a flush throws ArrayIndexOutOfBoundsException.
     */
    private static DrawCommand[] commands = new DrawCommand[256];
    /**
     * Pool position at beginBuffering; flushing in bufferMode rewinds to it, freeing only the
     * records used while buffering.
     */
    private static int savedCommandCount;
    private static int commandCount;
    /**
     * Per-buffer draw switch; add methods ignore it, so a disabled buffer still collects commands
     * and uses pool slots until the next flush.
     */
    private static boolean[] bufferEnabled;
    /**
     * Buffer that add methods append to: 1 to 9 normally, 0 while buffering, and 5 after static
     * setup and after every flush outside bufferMode.
     */
    private static int bufferIndex;
    private static ObjectList[] buffers;
    static{
        for(int i = 0; i < commands.length; ++i) {
            commands[i] = new DrawCommand();
        }
        MemoryManager.reserve(commands.length * 60);
        buffers = new ObjectList[10];
        bufferEnabled = new boolean[10];

        for(int i = 0; i < buffers.length; ++i) {
            buffers[i] = new ObjectList();
            bufferEnabled[i] = true;
        }

        // setBufferIndex rejects 0, which is kept for bufferMode, so the default selection starts
        // at 5; flushBuffers returns to the same index.
        bufferIndex = 5;
    }
    /**
     * Like the other add methods, stores its int arguments positionally: the fields clipX, drawX,
     * anchor, flags, color and width hold the first to sixth int argument whatever their names,
     * and render reads them back in that order for type 16.
     */
    public static void addFillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { DrawCommand command = commands[commandCount++]; command.type = 16; command.clipX = x; command.drawX = y; command.anchor = width; command.flags = height; command.color = startAngle; command.width = arcAngle; buffers[bufferIndex].add(command); }

    /**
     * Type 50 makes render save the text renderer's state before applying the three colors; -1 in
     * any slot leaves that color as it is.
     */
    public static void addTextLayout(int textColor, int outlineColor, int shadowColor) { DrawCommand command = commands[commandCount++]; command.type = 50; command.clipX = textColor; command.drawX = outlineColor; command.anchor = shadowColor; buffers[bufferIndex].add(command); }

    public static void addSpriteDraw(SpriteSheet sprite, int frame, int x, int y, int flags) { DrawCommand command = commands[commandCount++]; command.type = 30; command.data = sprite; command.clipX = frame; command.drawX = x; command.anchor = y; command.flags = flags; buffers[bufferIndex].add(command); }

    public static void addFillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { DrawCommand command = commands[commandCount++]; command.type = 14; command.clipX = x1; command.drawX = y1; command.anchor = x2; command.flags = y2; command.color = x3; command.width = y3; buffers[bufferIndex].add(command); }

    // Replays the queued commands by their type.
    public static void render(Graphics g) {
        // The renderer is fetched once for the text cases. render neither clears buffers nor frees
        // records, so calling it twice replays the same commands and advances any text movie
        // twice; flushBuffers does the clearing.
        TextRenderer renderer = TextRenderer.getInstance();

        for(int index = 0; index < buffers.length; ++index) {
            // Outside bufferMode only enabled buffers 1 to 9 are drawn, in index order. In
            // bufferMode only buffer 0 is replayed, whatever its enabled flag, and flushBuffers then
            // clears only buffer 0.
            if (bufferMode ? index == 0 : index > 0 && bufferEnabled[index]) {
                ObjectList buffer = buffers[index];

                for(int position = 0; position < buffer.count; ++position) {
                    DrawCommand command = (DrawCommand)buffer.elements[position];
                    switch(command.type) {
                        // Background fill: a rectangle from the origin sized by the ScreenW and
                        // ScreenH config values, in the color from slot clipX.
                        case 0:
                            g.setColor(command.clipX);
                            g.fillRect(0, 0, Config.getInt("ScreenW"), Config.getInt("ScreenH"));
                        break;
                        case 1:
                            g.setClip(command.clipX, command.drawX, command.anchor, command.flags);
                        break;
                        case 2:
                            // Packs alpha from the width slot into the top byte over the RGB
                            // color: alpha 128 and color 0xFF0000 give 0x80FF0000 for
                            // SpriteSheet.fillRect.
                            SpriteSheet.fillRect(g, command.clipX, command.drawX, command.anchor, command.flags, command.width << 24 | command.color);
                        break;
                        case 10:
                            g.setColor(command.clipX);
                        break;
                        case 11:
                            g.drawLine(command.clipX, command.drawX, command.anchor, command.flags);
                        break;
                        case 12:
                            g.drawRect(command.clipX, command.drawX, command.anchor, command.flags);
                        break;
                        case 13:
                            g.fillRect(command.clipX, command.drawX, command.anchor, command.flags);
                        break;
                        case 14:
                            g.fillTriangle(command.clipX, command.drawX, command.anchor, command.flags, command.color, command.width);
                        break;
                        case 15:
                            g.drawArc(command.clipX, command.drawX, command.anchor, command.flags, command.color, command.width);
                        break;
                        case 16:
                            g.fillArc(command.clipX, command.drawX, command.anchor, command.flags, command.color, command.width);
                        break;
                        case 20:
                            SpriteSheet.pushState();
                        break;
                        case 21:
                            SpriteSheet.popState();
                        break;
                        case 30:
                            ((SpriteSheet)command.data).drawWithFlags(g, command.clipX, command.drawX, command.anchor, command.flags);
                        break;
                        case 31:
                            ((SpriteSheet)command.data).drawTransformed(g, command.clipX, command.drawX, command.anchor, command.flags, command.color, command.width, command.clipY, command.drawY);
                        break;
                        case 32: {
                            SpriteSheet sprite = (SpriteSheet)command.data;
                            // Positive drawX is the signed flag (0 or 1) from
                            // addSignedNumber; negative drawX is a negated repeat count from
                            // addPaddedNumber.
                            if (command.drawX >= 0) {
                                sprite.drawStrip(g, command.clipX, command.drawX == 1, command.anchor, command.flags, command.color, command.width);
                            } else {
                                sprite.drawTiledColumn(g, command.clipX, -command.drawX, command.anchor, command.flags, command.color, command.width);
                            }
                        break;
                        }
                        case 50:
                            // Type 50 saves before applying, 51 only applies and 53 calls update;
                            // render does not check that these are paired.
                            renderer.save();
                            applyTextState(renderer, command.clipX, command.drawX, command.anchor);
                        break;
                        case 51:
                            applyTextState(renderer, command.clipX, command.drawX, command.anchor);
                        break;
                        case 53:
                            renderer.update();
                        break;
                        case 60:
                            renderer.drawString((String)command.data, g, command.clipX, command.drawX, command.anchor);
                        break;
                        case 61:
                            // Draws the decimal text of the value with BitmapFont at x from slot
                            // anchor and y from slot flags, so 42 becomes "42".
                            BitmapFont.drawString(g, String.valueOf(command.clipX), command.anchor, command.flags);
                        break;
                        case 62: {
                            // Draws the text movie line by line, revealing glyphs up to movie.offset.
                            TextFormatter movie = (TextFormatter)command.data;
                            // Saves renderer state here and calls update after the lines, the same
                            // pair that commands 50 and 53 issue.
                            renderer.save();
                            // Unpacks the slots written by addTextMovie: width is the anchor,
                            // color the y, flags the x, anchor the extra line spacing, drawX the
                            // line count and clipX the first line.
                            int anchor = command.width;
                            int y = command.color;
                            int x = command.flags;
                            int spacing = command.anchor;
                            int lineCount = command.drawX;
                            int line = command.clipX;
                            TextRenderer text = TextRenderer.getInstance();
                            SpriteSheet icons = null;
                            // Inline icons come from a sprite sheet named by movie.fontName; with
                            // no name, icon bits in the glyphs are ignored.
                            if (movie.fontName != null) {
                                icons = SpriteSheet.load(movie.fontName);
                            }

                            // lines holds two ints per line, the index of its first glyph and its
                            // pixel width, so the line count is size / 2.
                            IntStack lines = movie.lines;
                            int totalLines = lines.size / 2;
                            int endLine;
                            // A negative lineCount draws from the start line to the last line; a
                            // positive one is clamped below so endLine never passes totalLines.
                            if (lineCount < 0) {
                                endLine = totalLines;
                            } else {
                                endLine = line + lineCount;
                            }

                            if (endLine > totalLines) {
                                endLine = totalLines;
                            }

                            // For the block height a negative count becomes totalLines, which also
                            // counts the lines before the start line.
                            if (lineCount < 0) {
                                lineCount = totalLines;
                            }

                            // Positions the block by anchor: its width is maxWidth and its height
                            // is lineCount lines of lineGap plus spacing, minus one trailing
                            // spacing, so lineGap 10, spacing 2 and 3 lines give 34.
                            int left = x + SpriteSheet.transformOffsetX(anchor, movie.maxWidth);
                            int drawY = y + SpriteSheet.transformOffsetY(anchor, (movie.lineGap + spacing) * lineCount - spacing);
                            // With no movie length the whole text shows at once. Otherwise each
                            // render advances frame, and every movieLength renders offset grows by
                            // movieSpeed glyphs: length 3 and speed 2 reveal 2 more glyphs on
                            // every third render.
                            if (movie.movieLength <= 0) {
                                movie.offset = Integer.MAX_VALUE;
                            } else {
                                ++movie.frame;
                                if (movie.frame >= movie.movieLength) {
                                    movie.offset += movie.movieSpeed;
                                    movie.frame = 0;
                                }
                            }

                            // lineX starts at left, so a line whose alignment bits are 3 or more
                            // reuses the previous line's x.
                            int lineX = left;
                            boolean finished = true;
                            // shown starts at zero at the start line, so glyphs of earlier lines
                            // do not count against offset.
                            int shown = 0;

                            for(; line < endLine; ++line) {
                                int start = movie.lines.items[line << 1];
                                // A line starting past the last glyph ends the loop without
                                // clearing finished.
                                if (start >= movie.glyphs.size) {
                                    break;
                                }

                                int end;
                                // Each line ends where the next one begins; the last ends at the
                                // glyph count.
                                if (line < totalLines - 1) {
                                    end = movie.lines.items[line + 1 << 1];
                                } else {
                                    end = movie.glyphs.size;
                                }

                                // shown adds the glyph count of each line. The cut-off below
                                // compares that total with movie.offset.
                                shown += end - start;
                                if (shown > movie.offset) {
                                    finished = false;
                                    // Cuts the line by the overflow: lines of 5 and 4 glyphs with
                                    // offset 7 give shown 5 then 9, so the second line keeps 4 - 2
                                    // = 2 glyphs.
                                    end -= shown - movie.offset;
                                }

                                // Once the overflow exceeds a whole line, end falls below start
                                // and the loop stops: with offset 3 the first line keeps 3 glyphs
                                // and the second gets end 3 below start 5. A line with end equal
                                // to start draws nothing but still moves drawY down.
                                if (end < start) {
                                    break;
                                }

                                int lineWidth = movie.lines.items[(line << 1) + 1];
                                // Alignment comes from bits 12 to 15 of the line's first glyph: 0
                                // left, 1 centered, 2 right; maxWidth 100 and line width 60 put a
                                // centered line at left + 20.
                                switch((movie.glyphs.items[start] & 0xf000) >> 12) {
                                    case 0:
                                        lineX = left;
                                    break;
                                    case 1:
                                        lineX = left + (movie.maxWidth - lineWidth) / 2;
                                    break;
                                    case 2:
                                        lineX = left + movie.maxWidth - lineWidth;
                                    break;
                                    default:
                                    break;
                                }

                                // Bits 6 to 11 give a palette index from 0 to 63 for the first
                                // run's color.
                                int colorIndex = (movie.glyphs.items[start] & 0xfc0) >> 6;
                                text.setTextColor(Config.palette[colorIndex]);
                                boolean flushed = false;
                                // count is the number of chars buffered for the current color run,
                                // advance the width of all glyphs so far, and runX the x offset
                                // where the current run begins.
                                int count = 0;
                                int advance = 0;
                                int runX = 0;

                                for(int glyphIndex = start; glyphIndex < end; ++glyphIndex) {
                                    int glyph = movie.glyphs.items[glyphIndex];
                                    int next;
                                    if (glyphIndex < end - 1) {
                                        next = movie.glyphs.items[glyphIndex + 1];
                                    } else {
                                        next = 0;
                                    }

                                    // Bits 16 to 31 hold the character code; the unsigned shift
                                    // keeps it in 0 to 65535.
                                    int ch = glyph >>> 16;
                                    movie.charBuffer[count++] = (char)ch;
                                    int nextColor = (next & 0xfc0) >> 6;
                                    // A run is drawn when the next glyph changes color or the line
                                    // ends; for the last glyph next is 0, so the color is then set
                                    // to palette entry 0.
                                    if (nextColor != colorIndex || glyphIndex == end - 1) {
                                        text.drawChars(movie.charBuffer, 0, count, g, lineX + runX, drawY, 0);
                                        flushed = true;
                                        text.setTextColor(Config.palette[nextColor]);
                                        colorIndex = nextColor;
                                        count = 0;
                                    }

                                    // Bits 0 to 5 name an icon: 0 means none, otherwise frame icon
                                    // - 1 is drawn at the current run's start minus lineGap.
                                    int icon = glyph & 0x3f;
                                    if (icon > 0 && icons != null) {
                                        icons.drawWithFlags(g, icon - 1, lineX + runX - movie.lineGap, drawY, 0);
                                    }

                                    advance += BitmapFont.charWidth((char)ch);
                                    // After a flush runX jumps to advance, which already includes
                                    // the current glyph, so the next run starts right after it.
                                    if (flushed) {
                                        flushed = false;
                                        runX = advance;
                                    }
                                }

                                drawY += movie.lineGap + spacing;
                            }

                            // Only a pass with no truncated line ends the movie: movieLength drops
                            // to 0, so later renders show all text, and the textMovie config flag
                            // is cleared.
                            if (finished) {
                                movie.movieLength = 0;
                                Config.setFlag("textMovie", false);
                            }

                            renderer.update();
                        break;
                        }
                        case 70:
                            ((Animation)command.data).draw(g, command.clipX, command.drawX, command.anchor, command.flags, command.color, command.width, (ObjectList)RandomPool.getPooled(command.clipY).value);
                        break;
                        case 90:
                            // The owner receives the whole record, including the eight slots and
                            // the data string set by addCustomLayer.
                            command.owner.customDraw(g, command);
                    }
                }
            }
        }

    }

    public static void addSetColor(int color) { DrawCommand command = commands[commandCount++]; command.type = 10; command.clipX = color; buffers[bufferIndex].add(command); }

    public static void addDrawLine(int x1, int y1, int x2, int y2) { DrawCommand command = commands[commandCount++]; command.type = 11; command.clipX = x1; command.drawX = y1; command.anchor = x2; command.flags = y2; buffers[bufferIndex].add(command); }

    public static void setBufferEnabled(int index, boolean enabled) {
        bufferEnabled[index] = enabled;
    }

    /**
     * The overrides list is not stored in the record; it goes to RandomPool and only the returned
     * handle is kept in clipY.
     */
    public static void addAnimationFrame(Animation animation, int frame, int layerFilter, int time, int x, int y, int transform, ObjectList overrides) { DrawCommand command = commands[commandCount++]; command.type = 70; command.data = animation; command.clipX = frame; command.drawX = layerFilter; command.anchor = time; command.flags = x; command.color = y; command.width = transform; command.clipY = RandomPool.pushObject(overrides); buffers[bufferIndex].add(command); }

    /**
     * Only buffers 1 to 9 can be selected; 0 or any index above 9 throws IllegalArgumentException,
     * and any change while buffering throws ScriptException because beginBuffering owns buffer 0.
     */
    public static void setBufferIndex(int index) {
        if (index > 0 && index <= 9) {
            if (bufferMode) {
                throw new ScriptException("In bufferMode");
            } else {
                bufferIndex = index;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Stores the repeat count negated in drawX, which is how render tells it from
     * addSignedNumber's 0 or 1; a repeat of 0 is stored as 0 and is therefore drawn as an unsigned
     * strip.
     */
    public static void addPaddedNumber(SpriteSheet sprite, int value, int repeat, int spacing, int x, int y, int transform) { DrawCommand command = commands[commandCount++]; command.type = 32; command.data = sprite; command.clipX = value; command.drawX = -repeat; command.anchor = spacing; command.flags = x; command.color = y; command.width = transform; buffers[bufferIndex].add(command); }

    /**
     * alpha goes to the width slot and render shifts it into the top byte of the color.
     */
    public static void addDrawRegion(int x, int y, int width, int height, int color, int alpha) { DrawCommand command = commands[commandCount++]; command.type = 2; command.data = null; command.clipX = x; command.drawX = y; command.anchor = width; command.flags = height; command.color = color; command.width = alpha; buffers[bufferIndex].add(command); }

    /**
     * Queues the same type 60 record as addTextString.
     */
    private static void addText(String text, int x, int y, int anchor) { DrawCommand command = commands[commandCount++]; command.type = 60; command.data = text; command.clipX = x; command.drawX = y; command.anchor = anchor; buffers[bufferIndex].add(command); }

    public static void addSetClip(int x, int y, int width, int height) { DrawCommand command = commands[commandCount++]; command.type = 1; command.clipX = x; command.drawX = y; command.anchor = width; command.flags = height; buffers[bufferIndex].add(command); }

    /**
     * Outside bufferMode clears every buffer and rewinds the pool to 0; in bufferMode clears only
     * buffer 0 and rewinds to the count saved by beginBuffering, keeping the records still listed
     * in buffers 1 to 9.
     */
    public static void flushBuffers() {
        if (!bufferMode) {
            for(int i = 0; i < buffers.length; ++i) {
                buffers[i].clear();
            }

            commandCount = 0;
        } else {
            buffers[0].clear();
            commandCount = savedCommandCount;
        }

        // Drops owner and data references from every free record up to the end of the pool, so the
        // pool keeps no references to sprites, strings, animations or runners queued earlier.
        for(int i = commandCount; i < commands.length; ++i) {
            commands[i].owner = null;
            commands[i].data = null;
        }

        // Reselection is skipped in bufferMode, where setBufferIndex would throw; endBuffering
        // restores the index itself.
        if (!bufferMode) {
            setBufferIndex(5);
        }

    }

    public static void addFillBackground(int color) { DrawCommand command = commands[commandCount++]; command.type = 0; command.clipX = color; buffers[bufferIndex].add(command); }

    public static void addTextString(String text, int x, int y, int anchor) { DrawCommand command = commands[commandCount++]; command.type = 60; command.data = text; command.clipX = x; command.drawX = y; command.anchor = anchor; buffers[bufferIndex].add(command); }

    /**
     * A negative lineCount means all remaining lines; case 62 in render decodes the glyphs and
     * times the reveal.
     */
    public static void addTextMovie(TextFormatter movie, int startLine, int lineCount, int lineSpacing, int x, int y, int anchor) { DrawCommand command = commands[commandCount++]; command.type = 62; command.data = movie; command.clipX = startLine; command.drawX = lineCount; command.anchor = lineSpacing; command.flags = x; command.color = y; command.width = anchor; buffers[bufferIndex].add(command); }

    /**
     * Same command type as addPaddedNumber; here drawX is 1 or 0 instead of a negative repeat
     * count.
     */
    public static void addSignedNumber(SpriteSheet sprite, int value, boolean signed, int spacing, int x, int y, int transform) { DrawCommand command = commands[commandCount++]; command.type = 32; command.data = sprite; command.clipX = value; command.drawX = signed?1:0; command.anchor = spacing; command.flags = x; command.color = y; command.width = transform; buffers[bufferIndex].add(command); }

    /**
     * Type 51 applies colors without saving state; type 53 from addTextEnd calls the renderer's
     * update.
     */
    public static void addTextRun(int textColor, int outlineColor, int shadowColor) { DrawCommand command = commands[commandCount++]; command.type = 51; command.clipX = textColor; command.drawX = outlineColor; command.anchor = shadowColor; buffers[bufferIndex].add(command); }

    public static void addTextEnd() { DrawCommand command = commands[commandCount++]; command.type = 53; buffers[bufferIndex].add(command); }

    public static void addFillRect(int x, int y, int width, int height) { DrawCommand command = commands[commandCount++]; command.type = 13; command.clipX = x; command.drawX = y; command.anchor = width; command.flags = height; buffers[bufferIndex].add(command); }

    /**
     * -1 in any argument leaves that color unchanged. Text and outline are palette indices looked
     * up in Config.palette, while the shadow value is passed on as given: (3, -1, 0) sets
     * palette[3] as the text color, keeps the outline and sets shadow 0.
     */
    private static void applyTextState(TextRenderer renderer, int textColor, int outlineColor, int shadowColor) {
        if (textColor != -1) {
            renderer.setTextColor(Config.palette[textColor]);
        }

        if (outlineColor != -1) {
            renderer.setOutlineColor(Config.palette[outlineColor]);
        }

        if (shadowColor != -1) {
            renderer.setShadowColor(shadowColor);
        }

    }

    public static void addDrawRectOutline(int x, int y, int width, int height) { DrawCommand command = commands[commandCount++]; command.type = 12; command.clipX = x; command.drawX = y; command.anchor = width; command.flags = height; buffers[bufferIndex].add(command); }

    public static void addNumberDraw(int value, boolean flag, int x, int y, int color) { DrawCommand command = commands[commandCount++]; command.type = 61; command.clipX = value; command.drawX = flag?1:0; command.anchor = x; command.flags = y; command.color = color; buffers[bufferIndex].add(command); }

    public static void addDrawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { DrawCommand command = commands[commandCount++]; command.type = 15; command.clipX = x; command.drawX = y; command.anchor = width; command.flags = height; command.color = startAngle; command.width = arcAngle; buffers[bufferIndex].add(command); }

    /**
     * A second call while already buffering is ignored, so the saved index, pool position and
     * target from the first call are kept.
     */
    public static void beginBuffering(Graphics target) {
        if (!bufferMode) {
            savedBufferIndex = bufferIndex;
            bufferIndex = 0;
            savedCommandCount = commandCount;
            graphics = target;
            bufferMode = true;
        }

    }

    /**
     * Replayed by calling owner.customDraw with the record; all eight int slots are copied as
     * given.
     */
    public static void addCustomLayer(ScriptRunner owner, String data, int clipX, int drawX, int anchor, int flags, int color, int width, int clipY, int drawY) { DrawCommand command = commands[commandCount++]; command.type = 90; command.owner = owner; command.data = data; command.clipX = clipX; command.drawX = drawX; command.anchor = anchor; command.flags = flags; command.color = color; command.width = width; command.clipY = clipY; command.drawY = drawY; buffers[bufferIndex].add(command); }

    /**
     * Returns 0 while buffering.
     */
    public static int getBufferIndex() {
        return bufferIndex;
    }

    /**
     * Order matters: render runs while bufferMode is still true so only buffer 0 is drawn, and
     * flushBuffers runs before bufferMode is cleared so it clears only buffer 0 and rewinds to
     * savedCommandCount instead of emptying every buffer. Does nothing when not buffering.
     */
    public static void endBuffering() {
        if (bufferMode) {
            render(graphics);
            bufferIndex = savedBufferIndex;
            flushBuffers();
            graphics = null;
            bufferMode = false;
        }

    }
}
