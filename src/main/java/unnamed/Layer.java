package unnamed;

/**
 * The image handle a script gets from createImage_2: the name of its sprite sheet, loaded through
 * the sheet cache whenever it is drawn.
 */
public final class Layer {
    public String sheetKey;

    // preload loads the sheet at once instead of on its first use.
    public Layer(String name, boolean preload) {
        this.sheetKey = name;
        if (preload) {
            getSheet();
        }
    }

    public final SpriteSheet getSheet() {
        // Not held here: each call goes back through SpriteSheet.load.
        return SpriteSheet.load(this.sheetKey);
    }
}
