/*
 * Draws bitmap-font text in one stored colour, shifting each string's start point by offsets
 * SpriteSheet derives from an alignment value, the measured width and the font height. init sets
 * BitmapFont.maxWidth to the screen width and creates the single instance that getInstance
 * returns; before init it returns null. The text, shadow and outline colours can be pushed with
 * save and restored with update, so the two calls are meant to be paired in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
  private int textColor;
  private int shadowColor;
  private int outlineColor;
  private int alphaMask;
  private IntStack buffer;
  private static int fontIndex;
  private static TextRenderer instance;
  
  public TextRenderer() {
    textColor = Config.palette[1];
    shadowColor = Config.palette[0];
    // Equal to 0xFF000000, so applyColor sets the top eight bits of every drawn colour to one,
    // whatever the palette entry held there.
    alphaMask = -16777216;
    buffer = new IntStack(16);
  }
  
  private int applyColor(int color) {
    return color | this.alphaMask;
  }
  
  private void drawTextAt(String text, int unused, int length, Graphics graphics, int x, int y, int align) {
    int w = BitmapFont.stringRangeWidth(text, 0, length);
    byte h = BitmapFont.fontHeight;
    int x2 = x + SpriteSheet.transformOffsetX(align, w);
    int y2 = y + SpriteSheet.transformOffsetY(align, h);
    graphics.setColor(applyColor(textColor));
    BitmapFont.drawWrappedString(graphics, text, 0, length, x2, y2);
  }
  
  public static void init() {
    BitmapFont.maxWidth = Config.getInt("ScreenW");
    instance = new TextRenderer();
  }
  
  public final void update() {
    if (buffer.size <= 0) {
      return;
    }
    // Pops in the reverse of save's push order, so one save followed by one update restores all
    // three colours; with an empty stack the current colours are kept.
    outlineColor = buffer.pop();
    shadowColor = buffer.pop();
    textColor = buffer.pop();
  }
  
  public final void save() {
    buffer.add(textColor);
    buffer.add(shadowColor);
    buffer.add(outlineColor);
  }
  
  public static void drawInt(Graphics graphics, int value, int x, int y) {
    BitmapFont.drawString(graphics, String.valueOf(value), x, y);
  }
  
  public final void setTextColor(int color) {
    textColor = color;
  }
  
  public final void setOutlineColor(int color) {
    outlineColor = color;
  }
  
  public final void setShadowColor(int color) {
    shadowColor = color;
  }
  
  public final void drawString(String text, Graphics graphics, int x, int y, int align) {
    int length = text.length();
    int w = BitmapFont.stringRangeWidth(text, 0, length);
    byte h = BitmapFont.fontHeight;
    // Moves the anchor by amounts worked out from align and the measured width and height, so (x,
    // y) need not be the top-left corner.
    int x2 = x + SpriteSheet.transformOffsetX(align, w);
    int y2 = y + SpriteSheet.transformOffsetY(align, h);
    graphics.setColor(applyColor(textColor));
    BitmapFont.drawWrappedString(graphics, text, 0, length, x2, y2);
  }
  
  public final void drawChars(char[] chars, int origin, int length, Graphics graphics, int x, int y, int align) {
    int w = BitmapFont.charsRangeWidth(chars, 0, length);
    byte h = BitmapFont.fontHeight;
    int x2 = x + SpriteSheet.transformOffsetX(0, w);
    int y2 = y + SpriteSheet.transformOffsetY(0, h);
    graphics.setColor(applyColor(textColor));
    BitmapFont.drawWrappedChars(graphics, chars, 0, length, x2, y2);
  }
  
  public static TextRenderer getInstance() {
    return instance;
  }
  
  public static int getFontHeight() {
    return BitmapFont.fontHeight;
  }
  
  public static int getStringWidth(String text) {
    return BitmapFont.stringWidth(text);
  }
}
