package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The wrap-around off-screen cache of map cells behind TileLayer's "drawBackground": one image of
 * cellCountX x cellCountY tiles, a screen plus two cells each way, drawn by its TileMap (map).
 * It holds map columns cellX.. and rows cellY..; column cellX lies in slot startX and the following
 * columns after it, wrapping round to slot 0 (rows likewise with startY). Scrolling by a cell
 * redraws only the column or row that comes in, into the slot of the one that left; a dirty cache
 * is drawn again whole.
 */
public final class TileCache {
   static int cellCountX;
   static int cellCountY;
   private static Image image;
   // the Graphics of the cache image
   static Graphics imageGraphics;
   TileMap map;
   int cellX;
   int cellY;
   int startX;
   int startY;
   boolean dirty = true;

   public TileCache(TileMap map) {
      this.map = map;
      // Cells are 16 pixels: the screen is rounded up to whole cells, plus two spare. A 176-pixel
      // width gives (191 >> 4) + 2 = 13 columns.
      int countX = (map.screenWidth + 15 >> 4) + 2;
      int countY = (map.screenHeight + 15 >> 4) + 2;
      // one image serves every map, as only one map is shown at a time
      if(image == null || countX != cellCountX || countY != cellCountY) {
         cellCountX = countX;
         cellCountY = countY;
         // The image is cellCountX by cellCountY cells of 16 pixels each.
         image = Image.createImage(countX << 4, countY << 4);
         imageGraphics = image.getGraphics();
      }
   }

   // draws the part of the cache image at (srcX, srcY) with that size to (x, y)
   static void drawCell(Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
      // Either piece of a wrapped column or row can be empty, so zero-size regions are not drawn.
      if(width > 0 && height > 0) {
         g.drawRegion(image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   // moves the cached area one cell right (dx 1), left (-1), down (dy 1) or up (-1)
   void shift(int dx, int dy) {
      if(dx > 0) {
         // Moving right: the column entering is cellX + cellCountX, drawn into slot startX, which
         // held the column leaving on the left. With cellX 0 and 13 columns, column 13 takes slot
         // startX, then cellX becomes 1.
         this.drawColumn(this.startX, this.cellX + cellCountX);
         this.startX = (this.startX + 1) % cellCountX;
         ++this.cellX;
      } else if(dx < 0) {
         --this.cellX;
         // Adding cellCountX - 1 instead of subtracting 1 keeps the remainder from going negative:
         // startX 0 with 13 columns gives 12.
         this.startX = (this.startX + cellCountX - 1) % cellCountX;
         // Moving left steps cellX and startX back first, so the entering column lands in the slot
         // of the column that left on the right.
         this.drawColumn(this.startX, this.cellX);
      }

      // Columns are handled before rows: drawColumn uses the old row origin, then the new row is
      // drawn across the updated columns and so covers the corner cell of a diagonal move.
      if(dy > 0) {
         this.drawRow(this.startY, this.cellY + cellCountY);
         this.startY = (this.startY + 1) % cellCountY;
         ++this.cellY;
      } else if(dy < 0) {
         --this.cellY;
         this.startY = (this.startY + cellCountY - 1) % cellCountY;
         this.drawRow(this.startY, this.cellY);
      }
   }

   // map column into image slot; its rows wrap round at startY like the cache's
   private void drawColumn(int slot, int column) {
      // Rows from startY to the bottom of the image hold map rows from cellY on; the startY rows
      // at the top hold the rest. With 12 rows and startY 5, rows cellY to cellY + 6 go to slots 5
      // to 11 and cellY + 7 to cellY + 11 to slots 0 to 4.
      int rest = cellCountY - this.startY;
      this.map.drawTiles(imageGraphics, slot << 4, this.startY << 4, column, this.cellY, 1, rest);
      this.map.drawTiles(imageGraphics, slot << 4, 0, column, this.cellY + rest, 1, this.startY);
   }

   private void drawRow(int slot, int row) {
      // The same split across columns: slots from startX on first, then the wrapped part from slot
      // 0.
      int rest = cellCountX - this.startX;
      this.map.drawTiles(imageGraphics, this.startX << 4, slot << 4, this.cellX, row, rest, 1);
      this.map.drawTiles(imageGraphics, 0, slot << 4, this.cellX + rest, row, this.startX, 1);
   }
}
