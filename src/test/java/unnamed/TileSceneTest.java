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

public class TileSceneTest {
    // tile sheets /ts0.png../ts3.png: one 16x16 tile each, in these colours
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
    private static int width, height;

    private static int sheet(int column, int row) {
        // A step of one column changes the sheet by 1 and a step of one row by 2, so a scroll that
        // is one cell off shows a wrong colour; e.g. (1, 1) gives 3, yellow.
        return (column + 2 * row) % 4;
    }

    /** Writes /ts.map: a map bigger than the screen whose tile (c, r) shows sheet(c, r). */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        width = Config.getInt("ScreenW");
        height = Config.getInt("ScreenH");
        // The map is 8 columns and 4 rows larger than the screen, so the furthest scroll (-70,
        // -35) still shows only map tiles.
        int columns = width / 16 + 8, rows = height / 16 + 4;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeInt(110);
        d.writeShort(16); d.writeShort(16); d.writeShort(columns); d.writeShort(rows);
        d.writeShort(4);
        for (int i = 0; i < 4; i++) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int n = 0; n < 256; n++) {
                img.setRGB(n % 16, n / 16, COLOURS[i]);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            put("/ts" + i + ".png", png.toByteArray());
            d.writeUTF("/ts" + i + ".png");
        }
        // Tiles are written column by column, each column from the top row down.
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                // blocked (type 1): the lone tile (5, 5) and the wall (9, 2..8)
                boolean blocked = c == 5 && r == 5 || c == 9 && r >= 2 && r <= 8;
                // The sheet index goes in the top two bits and the block type in the low bits;
                // e.g. sheet 3, blocked, is 0xC001.
                d.writeShort(sheet(c, r) << 14 | (blocked ? 1 : 0));
            }
        }
        // no sprite sheets, placed sprites, object or sound names, objects
        for (int i = 0; i < 5; i++) {
            d.writeShort(0);
        }
        put("/ts.map", buf.toByteArray());
    }

    private static void put(String name, byte[] data) throws Exception {
        File root = new File(TileSceneTest.class.getResource("TileSceneTest.class").toURI()).getParentFile().getParentFile();
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    /** Calls a scene built-in with Integer, Boolean, String, ObjectList, null or object arguments. */
    private static Value call(ScriptRunner scene, String name, Object... v) {
        // Nine values are always passed, and any not given stays type 0.
        Value[] args = new Value[9];
        for (int i = 0; i < args.length; i++) {
            args[i] = new Value((byte)0);
            if (i >= v.length || v[i] == null) {
                continue;
            } else if (v[i] instanceof Integer) {
                args[i].setInt((Integer)v[i]);
            } else if (v[i] instanceof Boolean) {
                args[i].setBoolean((Boolean)v[i]);
            } else if (v[i] instanceof String) {
                args[i].setString((String)v[i]);
            } else if (v[i] instanceof ObjectList) {
                args[i].setArray((ObjectList)v[i]);
            } else {
                args[i].setObject(v[i]);
            }
        }
        return scene.invoke(null, name, args);
    }

    private static ScriptRunner scene() {
        ScriptRunner scene = Phone.engine().getRunner();
        call(scene, "loadScene_1", "/ts.map");
        return scene;
    }

    private static Object sprite(ScriptRunner scene, int id, String sheet, int x, int y, int... script) {
        Object object = call(scene, "appendSprite_7", id, sheet, 0, x, y, 0, null).getValue();
        ObjectList data = new ObjectList();
        for (int n : script) {
            Value value = new Value();
            value.setInt(n);
            data.add(value);
        }
        // A sprite with no numbers gets a null script, not an empty list.
        call(scene, "setSpriteScript_2", object, script.length > 0 ? data : null);
        return object;
    }

    /** The ints of a returned list, e.g. [count, ids...]. */
    private static String list(Value value, int count) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            text.append(((Value)value.getArray().get(i)).getInt()).append(i + 1 < count ? "," : "");
        }
        return text.toString();
    }

    /**
     * A scene script loads the map, whose companion script (/ts) brings Show_2 (set the scene
     * position, queue "drawBackground"), and scrolls: nowhere, a cell and a half (the cache shifts
     * a column), a jump (it is rebuilt), then back left and down (shifts that wrap both ways).
     */
    @Test
    public void sceneScriptScrollsTheMap() throws Exception {
        // The y argument is on top of the stack, so SET 1 takes y before SET 0 takes x.
        new ScriptAssembler().fn("Show_2").op(SET, 1).op(SET, 0).op(LOAD, 0).op(LOAD, 1)
            .call("setScenePos_2", 2).op(POP, 0).str("drawBackground").call("customDraw_1", 2).op(POP, 0)
            .op(NULL, 0).op(RET, 0).install("/ts");
        int[][] moves = {{0, 0}, {-24, 0}, {-40, 0}, {-70, -20}, {-40, -35}};
        ScriptAssembler main = new ScriptAssembler();
        main.fn("Main_0").str("/ts.map").call("loadScene_1", 0).op(POP, 0);
        for (int[] move : moves) {
            // The WaitFrame_0 after each Show_2 makes every tickAll at 432 run exactly one move.
            main.num(move[0]).num(move[1]).call("Show_2", 0).op(POP, 0).call("WaitFrame_0", 0).op(POP, 0);
        }
        // scripts that other tests left running are dropped: they would tick (and draw) too
        Field running = ScriptInstance.class.getDeclaredField("allInstances");
        running.setAccessible(true);
        ((ObjectList)running.get(null)).clear();
        ScriptRunner scene = Phone.engine().getRunner();
        scene.startScript(main.install("/ts_main.bin"), 16, 32, 128);
        Image screen = Image.createImage(width, height);
        for (int[] move : moves) {
            RenderQueue.flushBuffers();
            ScriptInstance.tickAll();
            RenderQueue.render(screen.getGraphics());
            for (int x = 0; x < width; x += 5) {
                for (int y = 0; y < height; y += 5) {
                    // Screen x shows map x - move[0]; e.g. at -24, x 0 is map pixel 24, column 1,
                    // sheet 1. Moves must stay at 0 or below, since /16 truncates toward zero.
                    int expected = COLOURS[sheet((x - move[0]) / 16, (y - move[1]) / 16)];
                    assertEquals(move[0] + "," + move[1] + " at " + x + "," + y, expected, DrawTest.rgb(screen, x, y));
                }
            }
        }
        RenderQueue.flushBuffers();
        // The script is stopped so it does not tick in later tests.
        scene.stopScript();
    }

    /** checkBlock_3: a box of 24 x 12 round the sprite stops one pixel short of blocked tiles. */
    @Test
    public void blockedTilesStopOrSlideTheMove() {
        ScriptRunner scene = scene();
        // At x 124 the box spans 112..135.
        Object object = sprite(scene, 1, "/ts0.png", 124, 82);
        // the wall (column 9) stops the move, with blocked tiles above and below: no slide
        assertEquals("7,0", list(call(scene, "checkBlock_3", object, 10, 0), 2));
        // the lone block (5, 5) with a free tile above it turns the rest into a slide upward
        call(scene, "setSpritePos_3", object, 60, 82);
        assertEquals("7,-3", list(call(scene, "checkBlock_3", object, 10, 0), 2));
        assertEquals("-10,4", list(call(scene, "checkBlock_3", object, -10, 4), 2));
        // moving left, the wall stops the box (left edge 166) one pixel short of column 9
        call(scene, "setSpritePos_3", object, 178, 82);
        // The left edge 166 moves to 161, which leaves pixel 160 free next to column 9.
        assertEquals("-5,0", list(call(scene, "checkBlock_3", object, -10, 0), 2));
        // moving up a pixel below the lone block (top edge 97) reaches no blocked row
        call(scene, "setSpritePos_3", object, 88, 103);
        assertEquals("0,-1", list(call(scene, "checkBlock_3", object, 0, -1), 2));
    }

    /**
     * Focusing a sprite (removeSprite_1) gathers those within their script's first number (a
     * square); one that leaves stays listed while within the second. getEnterList_0 and
     * getExitList_0 give [count, ids...]; the nearest counts only sprites with three numbers.
     */
    @Test
    public void focusListsNeighboursThatEnterAndLeave() {
        ScriptRunner scene = scene();
        int p31 = 1;
        for (int i = 0; i < 9; i++) {
            // p31 becomes 31^9.
            p31 *= 31;
        }
        // a name whose "_" + name hashes to the case of the nearest sprite
        String nearest = DrawTest.named(1013905593 - 95 * p31, 0);
        Object focus = sprite(scene, 1, "/ts0.png", 0, 40);
        // Script [20, 40]: sprite 2 enters within 20 and leaves beyond 40, and with only two
        // numbers it is never a candidate for nearest.
        sprite(scene, 2, "/ts0.png", 10, 40, 20, 40);
        Object b = sprite(scene, 3, "/ts0.png", 30, 40, 20, 40, 0);
        sprite(scene, 4, "/ts0.png", 100, 40, 20, 40, 0);
        call(scene, "removeSprite_1", focus);
        assertEquals("1,2", list(call(scene, "getEnterList_0"), 2));
        assertEquals("0", list(call(scene, "getExitList_0"), 1));
        call(scene, "setSpritePos_3", focus, 25, 40);
        // The focus can be given by its id (1) as well as by its object.
        call(scene, "removeSprite_1", 1);
        // Sprite 3 is now 5 away and enters; sprite 2 (15 away) is already listed and does not
        // enter again.
        assertEquals("1,3", list(call(scene, "getEnterList_0"), 2));
        assertEquals("0", list(call(scene, "getExitList_0"), 1));
        assertSame(b, call(scene, nearest).getValue());
        call(scene, "setSpritePos_3", focus, 55, 40);
        call(scene, "removeSprite_1", focus);
        assertEquals("0", list(call(scene, "getEnterList_0"), 1));
        // a (45 away) has left; b (25 away) is still within 40
        assertEquals("1,2", list(call(scene, "getExitList_0"), 2));
        assertSame(b, call(scene, nearest).getValue());
        call(scene, "setSpritePos_3", b, 200, 40);
        call(scene, "removeSprite_1", focus);
        call(scene, "getExitList_0");
        // b has gone beyond 40 too: no one is near
        assertEquals(0, call(scene, nearest).getType());
    }

    /** "drawSprite" draws the shown sprites top row first, whatever order they were added in. */
    @Test
    public void spritesDrawInRowOrder() {
        ScriptRunner scene = scene();
        sprite(scene, 2, "/ts2.png", 48, 44);
        sprite(scene, 1, "/ts0.png", 40, 40);
        Object hidden = sprite(scene, 3, "/ts1.png", 56, 50);
        call(scene, "setSpriteShow_2", hidden, Boolean.FALSE);
        Image screen = Image.createImage(width, height);
        DrawCommand command = new DrawCommand();
        command.data = "drawSprite";
        scene.customDraw(screen.getGraphics(), command);
        assertEquals(COLOURS[0], DrawTest.rgb(screen, 42, 42));
        // 50,50 is under both the red and the blue sprite; blue, the lower row, must cover red
        // even though it was added later.
        assertEquals(COLOURS[2], DrawTest.rgb(screen, 50, 50));
        // The hidden green sprite would cover this pixel if it were drawn.
        assertEquals(COLOURS[2], DrawTest.rgb(screen, 60, 55));
    }
}
