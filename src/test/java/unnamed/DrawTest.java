/*
 * Tests of the drawing side of the engine, run against files they build themselves. The boot
 * method writes a sprite sheet, two plain PNGs and an animation file into the class path root, and
 * it must run before any test. Most tests then assemble a small Main_0 script, start it on the
 * shared runner for one tick, render the queued drawing into a 64x64 image and check single pixel
 * colours. Other tests call SpriteSheet, RenderQueue, SettingsUtil, Cell or TextFormatter
 * directly. Tests that change Config, a render layer or the palette set them back at their end.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ScriptAssembler.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest {
    /**
     * Counts installed scripts, so each run writes its script to a new /drawtestN.bin file.
     */
    private static int scripts;
    /**
     * One runner serves every script test, and each such test ends with stopScript.
     */
    private static ScriptRunner runner;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        runner = new ScriptRunner(null);
        // 10 blocks of 4x4, block i with red i*25: rects 0..9 are the digit glyphs.
        int[] blocks = new int[10];
        for (int i = 0; i < 10; i++) {
            // Block i gets red i*25 and blue 0x40; block 3, for example, is 0x4B0040. Tests read
            // red with >> 16, so seeing red 75 means block 3 was drawn.
            blocks[i] = i * 25 << 16 | 0x40;
        }
        byte[] png = png(4, 4, blocks);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeInt(100); d.writeInt(40); d.writeInt(4); d.writeBoolean(true);
        d.writeShort(10); d.writeShort(3); d.writeShort(4);
        for (int i = 0; i < 10; i++) {
            // Rect i takes the 4x4 block at x 4i of the 40x4 strip, so digit glyph i shows red
            // i*25.
            shorts(d, 4 * i, 0, 4, 4);
        }
        // frame 0: block 0; frame 1: blocks 1 and 2 side by side; frame 2: frame 1 mirrored (4)
        shorts(d, 0, 0, 0, 4, 4, 1, 4, 0, 0, 8, 4, 2, 12, 0, 0, 8, 4, 1);
        shorts(d, 0, 0, 0, 0, 1, 0, 0, 0, 2, 4, 0, 0, -2, 0, 0, 4);
        // The PNG bytes are XORed with the decimal text of their own length before the length and
        // the bytes go into the sheet.
        RandomPool.xorBytes(png, String.valueOf(png.length).getBytes());
        d.writeInt(png.length);
        d.write(png);
        // Written into the class path root, so loaders find the file under this leading-slash
        // name.
        put("/dt_sheet.sp", buf.toByteArray());
        put("/dt_red.png", png(4, 4, 0xFF0000));
        put("/dt_blue.png", png(4, 4, 0x0000FF));
        // Frame 0 (4 ticks, not looping): frame 1 at x 10 from time 0; from time 2 at x 10
        // moving 2 pixels a tick (dx scale 2048). Frame 1 (2 ticks, looping): image 1, frame 0.
        buf.reset();
        d.writeInt(100); d.writeShort(0); d.writeShort(1); d.writeUTF("/dt_red.png");
        d.writeShort(2);
        shorts(d, 1, 1, 4, 2, 0, 0, 1, 10, 0, 0, 0, 0, 0, 2, 0, 1, 10, 0, 0, 0, 2048, 0);
        shorts(d, 1, 2, 3, 4); d.writeBoolean(false); shorts(d, 4);
        shorts(d, 2, 0 << 6 | 1, 77, 6, 1 << 10 | 1, 5, 6, 7, 8, 9);
        shorts(d, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0);
        shorts(d, 0, 0, 4, 4); d.writeBoolean(true); shorts(d, 2, 0, 0);
        put("/dt_anim.ae", buf.toByteArray());
    }

    /**
     * Writes each value as a big-endian 16-bit short; -2, for example, is written as 0xFFFE.
     */
    private static void shorts(DataOutputStream d, int... v) throws Exception {
        for (int s : v) {
            d.writeShort(s);
        }
    }

    /** A PNG of the given blocks (w x h each) side by side. */
    private static byte[] png(int w, int h, int... colors) throws Exception {
        BufferedImage img = new BufferedImage(w * colors.length, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w * colors.length; x++) {
            for (int y = 0; y < h; y++) {
                // Column x takes colour x / w, so with w 4 the pixel at x 9 gets colors[2].
                img.setRGB(x, y, colors[x / w]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void put(String name, byte[] data) throws Exception {
        // DrawTest.class sits in the unnamed directory, so two getParentFile calls reach the class
        // path root. This only works when the test classes are a directory on disk.
        File root = new File(DrawTest.class.getResource("DrawTest.class").toURI()).getParentFile().getParentFile();
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    /** A name with this hash and argument count, for the built-ins whose name is unknown. */
    static String named(int hash, int argc) {
        // String.hashCode of s + suffix equals hash(s) * 31^2 + suffix.hashCode() when the suffix
        // has two characters, that is when argc is 0 to 9. That fact lets hash(s) be solved for.
        String suffix = "_" + argc;
        // 961 = 31^2 is odd, so Newton's iteration finds its inverse mod 2^32.
        int inverse = 961;
        for (int i = 0; i < 5; i++) {
            // For odd a, a * a ≡ 1 mod 8, so 961 starts correct to 3 bits. Each step doubles that:
            // 3, 6, 12, 24, 48, which covers all 32 bits.
            inverse *= 2 - 961 * inverse;
        }
        // Subtracting the hash of "aaaaaaa" leaves the base-31 value of the seven digits c - 'a'.
        // The mask reads the wrapped int as 0 to 2^32-1, and since 31^7 exceeds 2^32, seven digits
        // always suffice.
        long v = ((hash - suffix.hashCode()) * inverse - "aaaaaaa".hashCode()) & 0xFFFFFFFFL;
        char[] c = new char[7];
        // Fills from the last character, so the lowest base-31 digit lands in c[6]. The characters
        // run from 'a' to 30 past it.
        for (int i = 6; i >= 0; i--, v /= 31) {
            c[i] = (char)('a' + v % 31);
        }
        return new String(c) + suffix;
    }

    /** Pushes the arguments (Integer, String, Boolean, null, or Long n: local n) and calls. */
    private static ScriptAssembler call(ScriptAssembler a, String name, Object... args) {
        for (Object o : args) {
            if (o == null) {
                a.op(NULL, 0);
            } else if (o instanceof String) {
                a.str((String)o);
            } else if (o instanceof Boolean) {
                a.op(BOOL, (Boolean)o ? 1 : 0);
            } else if (o instanceof Long) {
                a.op(LOAD, ((Long)o).intValue());
            } else {
                // Any argument of another type fails here with ClassCastException.
                a.num((Integer)o);
            }
        }
        return a.call(name, 4);
    }

    private static ScriptAssembler draw(ScriptAssembler a, String name, Object... args) {
        // Pops the call's result, so a drawing call inside the wait loop leaves the stack as it
        // found it each tick.
        return call(a, name, args).op(POP, 0);
    }

    /**
     * Local 0, where the tests keep the object a create call stored with SET 0.
     */
    private static final Long L0 = 0L;

    /** Ends Main_0 with a loop that waits a tick, installs and starts it, and runs one tick. */
    private static void run(ScriptAssembler a, int loopFrom) throws Exception {
        // Code before loopFrom runs once; the loop then only waits a frame and jumps back to
        // loopFrom. ScriptInstance.tickAll then runs exactly one tick, so each queued drawing
        // command runs once before frame().
        a.call("WaitFrame_0", 4).op(POP, 0).jump(JMP, loopFrom);
        runner.startScript(a.install("/drawtest" + ++scripts + ".bin"), 6, 12, 24);
        ScriptInstance.tickAll();
    }

    /** Renders the queue into a new 64x64 image and flushes it. */
    private static Image frame() {
        Image img = Image.createImage(64, 64);
        RenderQueue.render(img.getGraphics());
        RenderQueue.flushBuffers();
        return img;
    }

    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare as 0xRRGGBB; >> 16 then gives the red channel
        // alone.
        return p[0] & 0xFFFFFF;
    }

    @Test(timeout = 10000)
    public void shapesScriptFillsClipsBlendsAndLayers() throws Exception {
        // A fill buffer narrower than the mask's row.
        Config.setString("EffectBuffer", "4");
        // The new buffer size is read here, so initMemory follows each Config change, including
        // the restore at the end.
        SpriteSheet.initMemory();
        ScriptAssembler a = new ScriptAssembler().fn("Main_0");
        draw(a, "setRenderLayer_1", 3);
        draw(a, "fillRect_4", 0, 0, 64, 64);
        draw(a, "setRenderLayer_1", 5);
        draw(a, "setSysColor_2", 15, 0x00FF00);
        draw(a, "clearScreen_1", 15);
        draw(a, "setColor_3", 0, 0, 255);
        draw(a, "setClip_4", 0, 0, 20, 64);
        draw(a, "fillRect_4", 10, 10, 20, 5);
        draw(a, "maxClip_0");
        draw(a, "fillTriangle_6", 40, 0, 60, 0, 40, 20);
        draw(a, "maskRegion_6", 0, 40, 8, 8, 2, 128);
        draw(a, "setRenderLayer_1", 8);
        draw(a, "setColor_1", 1);
        draw(a, "fillRect_4", 0, 50, 64, 14);
        draw(a, "enableRenderLayer_2", 8, false);
        // The loop starts after the last command, so every drawing call runs once and the loop
        // only waits.
        run(a, a.pc());
        Image img = frame();
        assertEquals(0x00FF00, rgb(img, 30, 30));   // background over layer 3
        assertEquals(0x0000FF, rgb(img, 15, 12));
        assertEquals(0x00FF00, rgb(img, 22, 12));   // clipped off
        assertEquals(0x0000FF, rgb(img, 42, 2));
        assertEquals(0x00FF00, rgb(img, 58, 18));
        assertTrue(rgb(img, 2, 42) >> 16 > 0x60);    // red masked over green
        assertEquals(0x00FF00, rgb(img, 2, 60));    // layer 8 is off
        // The script is stopped first; the restores that follow undo its layer, palette and buffer
        // changes before other tests run.
        runner.stopScript();
        RenderQueue.setBufferEnabled(8, true);
        Config.palette[15] = 0x800080;
        Config.setString("EffectBuffer", "4096");
        SpriteSheet.initMemory();
    }

    @Test
    public void imageScriptDrawsFramesMirrorsSizesAndDigits() throws Exception {
        ScriptAssembler a = new ScriptAssembler().fn("Main_0");
        // Stored before the loop, so the sheet is loaded once and not on every tick.
        call(a, "createImage_2", "/dt_sheet.sp", true).op(SET, 0);
        int loop = a.pc();
        draw(a, "drawImage_5", L0, 1, 0, 0, 0);
        // Frame 1 is blocks 1 and 2 side by side. Drawn plainly at 0 it shows red 25 at x 1 and 50
        // at x 5. Mirrored at x 20 it puts block 2 at x 12 to 15 and block 1 at x 16 to 19.
        draw(a, "drawImage_5", L0, 1, 20, 0, 4);
        draw(a, "setColor_1", 2);
        a.num(0).num(10);
        call(a, "getImageW_2", L0, 1);
        call(a, "getImageH_2", L0, 1);
        // The width and height of frame 1 fill a rect at (0, 10). The assertions expect an 8x4
        // rect, red at (7, 13) and white at (8, 10) and (1, 14).
        a.call("fillRect_4", 4).op(POP, 0);
        // The assertions expect 305 drawn as four glyphs, 0 3 0 5, one glyph every 4 pixels along
        // y 20.
        draw(a, "drawNumber_7", L0, 305, 4, 0, 0, 20, 0);
        run(a, loop);
        Image img = frame();
        assertEquals(25, rgb(img, 1, 1) >> 16);
        assertEquals(2 * 25, rgb(img, 5, 1) >> 16);
        assertEquals(2 * 25, rgb(img, 13, 1) >> 16);   // mirrored left of x 20
        assertEquals(25, rgb(img, 17, 1) >> 16);
        assertEquals(0xFF0000, rgb(img, 7, 13));
        assertEquals(0xFFFFFF, rgb(img, 8, 10));
        assertEquals(0xFFFFFF, rgb(img, 1, 14));
        int[] digits = {0, 3, 0, 5};
        for (int i = 0; i < 4; i++) {
            assertEquals(digits[i] * 25, rgb(img, 4 * i + 1, 21) >> 16);
        }
        runner.stopScript();
    }

    @Test
    public void nestedMirrorUnderMirrorDrawsUpright() {
        SpriteSheet sheet = SpriteSheet.load("/dt_sheet.sp");
        // Frame 2 is frame 1 mirrored, so drawing it mirrored again (4) gives upright blocks 1 and
        // 2 at x 20 and 24. Drawing it plainly at y 10 gives blocks 2 and 1 at x 12 and 16.
        RenderQueue.addSpriteDraw(sheet, 2, 20, 0, 4);
        RenderQueue.addSpriteDraw(sheet, 2, 20, 10, 0);
        Image img = frame();
        assertEquals(25, rgb(img, 21, 1) >> 16);
        assertEquals(50, rgb(img, 25, 1) >> 16);
        assertEquals(50, rgb(img, 13, 11) >> 16);
        assertEquals(25, rgb(img, 17, 11) >> 16);
        assertEquals(6, SpriteSheet.composeTransform(new int[]{2, 4, 2}, 0));
    }

    @Test
    public void imageBudgetEvictsSheetsUnusedSinceLastTick() throws Exception {
        // An image budget of 1 leaves no room for the 16x16 sheet while every loaded sheet was
        // used in this tick.
        Config.setString("ImageMemory", "1");
        SpriteSheet.initMemory();
        try {
            SpriteSheet red = SpriteSheet.load("/dt_red.png");
            for (int i = 0; i < 3; i++) {
                put("/dt_fill" + i + ".png", png(8, 8, 0));
                SpriteSheet.load("/dt_fill" + i + ".png");
            }
            put("/dt_more.png", png(16, 16, 0));
            try {
                SpriteSheet.load("/dt_more.png");
                fail("all sheets were used this tick");
            } catch (ScriptException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Don't load image"));
            }
            Field ticks = Engine.class.getDeclaredField("ticks");
            ticks.setAccessible(true);
            // Raising Engine's tick count through reflection makes the sheets loaded so far count
            // as unused. The next load may then evict them, and a later load of dt_red.png returns
            // a new sheet.
            ticks.setInt(null, ticks.getInt(null) + 1);
            SpriteSheet.load("/dt_more.png");
            assertNotSame(red, SpriteSheet.load("/dt_red.png"));
        } finally {
            // Restored in finally, so later tests can load images even when an assertion fails.
            Config.setString("ImageMemory", "1024");
            SpriteSheet.initMemory();
        }
    }

    @Test
    public void animationScriptDrawsNestedFrameWithOverrideAndBounds() throws Exception {
        ScriptAssembler a = new ScriptAssembler().fn("Main_0");
        call(a, named(-1493124240, 2), "/dt_anim.ae", false).op(SET, 0);
        draw(a, named(-1700757819, 3), L0, "/dt_red.png", "/dt_blue.png");
        draw(a, named(-1700757821, 1), L0);
        draw(a, named(-903520643, 2), L0, 3);
        int loop = a.pc();
        draw(a, named(1052606395, 5), L0, -1, 0, 0, 0);
        draw(a, named(1052606395, 5), L0, -1, 40, 10, 4);
        // Pushes a global's name and 1. STOREX -2 then stores the call's result under that name,
        // where findGlobal reads it back.
        a.str("dtBounds").num(1);
        call(a, named(908576697, 1), L0).op(STOREX, -2);
        a.str("dtName").num(1);
        call(a, named(-1545521604, 1), L0).op(STOREX, -2);
        run(a, loop);
        Image img = frame();
        assertEquals(0xFFFFFF, rgb(img, 11, 1));
        assertEquals(0x0000FF, rgb(img, 13, 1));       // x 10 + 2 after one tick of motion
        assertEquals(0x0000FF, rgb(img, 25, 11));      // mirrored: x 40 - 12 - 4
        assertEquals(0xFFFFFF, rgb(img, 29, 11));
        ObjectList bounds = (ObjectList)ScriptInstance.findGlobal("dtBounds").getValue();
        assertEquals(3, ((Value)bounds.get(2)).getInt());
        assertEquals("/dt_anim.ae", ScriptInstance.findGlobal("dtName").getString());
        runner.stopScript();
    }

    @Test
    public void playerStopsOnLastTickOrLoopsAndEventsMatchExactTimes() {
        SettingsUtil player = new SettingsUtil("/dt_anim.ae", true);
        for (int i = 0; i < 3; i++) {
            assertFalse(player.isDone());
            player.play();
        }
        player.play();
        // Frame 0 has 4 ticks and does not loop. Three plays reach time 3, the last tick, and the
        // fourth play stays there.
        assertTrue(player.isDone());
        assertEquals(3, player.time);
        player.setFrame(1);
        player.play();
        // Frame 1 has 2 ticks and loops: the first play moves time 0 to 1, and the second wraps it
        // to 0, setting wrapped.
        player.play();
        assertEquals(0, player.time);
        assertEquals(1, player.wrapped);
        IntStack out = new IntStack();
        player.setFrame(0);
        player.getAnimation().collectFrameEvents(out, 0, 0);
        assertEquals(0, out.size);
        player.getAnimation().collectFrameEvents(out, 0, 1);
        assertEquals(5, out.size);
        assertEquals(9, out.items[4]);
        out.clear();
        player.getAnimation().collectFrameItems(out, 0, 0);
        assertEquals(77, out.items[0]);
    }

    @Test
    public void cellFindsEntryInForceAtTime() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        shorts(d, 6, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0);
        Cell cell = new Cell(Animation.loadAnimation("/dt_anim.ae"),
            new java.io.DataInputStream(new java.io.ByteArrayInputStream(buf.toByteArray())));
        // The first short written, 6, is read back as frameCount.
        assertEquals(6, cell.frameCount);
        assertEquals(-1, cell.findEntry(0));
        assertEquals(0, cell.findEntry(3));
        assertEquals(9, cell.findEntry(4));
        assertEquals(9, cell.findEntry(5));
    }

    @Test
    public void textScriptDrawsStringAndRevealsMovieGlyphByGlyph() throws Exception {
        ScriptAssembler a = new ScriptAssembler().fn("Main_0");
        call(a, named(-1135134037, 4), "HH$NH", null, 20, 2).op(SET, 0);
        draw(a, "setTextMovie_3", L0, 1, 1);
        int loop = a.pc();
        draw(a, "pushFontState_3", 2, -1, -1);
        draw(a, "drawString_4", "H", 0, 0, 0);
        draw(a, "popFontState_0");
        // The text movie reveals one glyph a tick. After the first tick only the first H of the
        // line at y 20 shows; the second H shows a tick later, and the line after the $N break
        // code a tick after that.
        draw(a, "drawText_7", L0, 0, -1, 0, 0, 20, 0);
        a.str("dtLines").num(1);
        call(a, "getTextCount_1", L0).op(STOREX, -2);
        run(a, loop);
        int w = BitmapFont.charWidth('H');
        int h = BitmapFont.fontHeight;
        Image img = frame();
        assertTrue(red(img, 0, 0, w, h));
        assertTrue(red(img, 0, 20, w, h));
        assertFalse(red(img, w, 20, w, h));
        ScriptInstance.tickAll();
        img = frame();
        assertTrue(red(img, w, 20, w, h));
        assertFalse(red(img, 0, 20 + h, w, h));
        ScriptInstance.tickAll();
        assertTrue(red(frame(), 0, 20 + h, w, h));
        // The test expects the count built-in to give three glyph widths of H, not a line count.
        assertEquals(3 * w, ScriptInstance.findGlobal("dtLines").getInt());
        runner.stopScript();
    }

    /**
     * True when any pixel in the w x h box at (x, y) is pure red.
     */
    private static boolean red(Image img, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (rgb(img, i, j) == 0xFF0000) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void textBreaksBeforeWordThatWouldReachWidthAndAtBreakCode() {
        TextFormatter text = new TextFormatter();
        int word = BitmapFont.stringWidth("aaa ");
        // The assertion expects this width, one step over the width of "aaa ", to put "bbb" on a
        // second line.
        text.setText("aaa bbb", null, word / 8 + 1, 0);
        assertEquals(2, text.lineCount());
        assertEquals(4, text.lines.items[2]);
        text.setText("a$Nb", null, 20, 0);
        assertEquals(2, text.lineCount());
        assertEquals(1, text.lines.items[2]);
        // A quote after a break code starts its line; only a wrapped line gives it back.
        text.setText("a$N\"b", null, 20, 0);
        assertEquals(1, text.lines.items[2]);
        // A word wider than a line starts a line and breaks only where the next glyph does not fit.
        String longWord = "Supercalifragilisticexpialidocious";
        int lines = 1;
        for (int i = 0, w = 0; i < longWord.length(); w += BitmapFont.charWidth(longWord.charAt(i++))) {
            // Mirrors the expected rule: a glyph that would take the line past 64 pixels starts a
            // new line. That 64 is the width setText gets from its argument 8 below.
            if (w + BitmapFont.charWidth(longWord.charAt(i)) > 64) {
                lines++;
                w = 0;
            }
        }
        text.setText(longWord, null, 8, 0);
        assertEquals(lines, text.lineCount());
    }

    @Test
    public void scriptDrawsIntoItsImageBetweenBufferRenderCalls() throws Exception {
        ScriptAssembler a = new ScriptAssembler().fn("Main_0");
        call(a, "createImage_2", "/dt_buffered.png", true).op(SET, 0);
        draw(a, "startBufferRender_1", L0);
        draw(a, "setColor_3", 0, 0, 255);
        draw(a, "fillRect_4", 0, 0, 2, 4);
        draw(a, "stopBufferRender_0");
        int loop = a.pc();
        draw(a, "drawImage_5", L0, 0, 10, 10, 0);
        // Written before run, because the script loads the image only when it starts.
        put("/dt_buffered.png", png(4, 4, 0xFF0000));
        run(a, loop);
        Image img = frame();
        // The script filled the image's left two columns blue while buffering, so x 11 is blue and
        // x 13 keeps the file's red.
        assertEquals(0x0000FF, rgb(img, 11, 11));
        assertEquals(0xFF0000, rgb(img, 13, 11));
        runner.stopScript();
    }

    @Test
    public void bufferRenderDrawsIntoTargetAndRestoresLayer() {
        Image target = Image.createImage(8, 8);
        RenderQueue.setBufferIndex(7);
        // Drawn on the screen, not into the target.
        RenderQueue.addSetColor(0xFF0000);
        // Queued before beginBuffering, so this red square goes to the screen, not the target.
        RenderQueue.addFillRect(0, 0, 2, 2);
        RenderQueue.beginBuffering(target.getGraphics());
        RenderQueue.addSetColor(0x0000FF);
        RenderQueue.addFillRect(0, 0, 8, 8);
        try {
            // The layer cannot change while buffering; endBuffering then puts back layer 7.
            RenderQueue.setBufferIndex(3);
            fail("layers are fixed while buffering");
        } catch (ScriptException e) {
        }
        RenderQueue.endBuffering();
        assertEquals(0x0000FF, rgb(target, 1, 1));
        assertEquals(7, RenderQueue.getBufferIndex());
        Image img = frame();
        assertEquals(0xFF0000, rgb(img, 1, 1));
        // The blue fill went only into the target, so the screen stays white at (4, 4).
        assertEquals(0xFFFFFF, rgb(img, 4, 4));
    }
}
