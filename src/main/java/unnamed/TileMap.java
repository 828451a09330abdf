/*
 * Loads a map of 16-pixel tiles from a binary resource and holds its tile grid, fixed decoration
 * records and scene objects. drawTiles paints a block of tiles and then the decorations inside it,
 * clipped to that block, and clampOffset turns a target position into a scroll offset. Each tile
 * short packs a sheet, frame and transform in its upper bits and a collision type in its low five
 * bits, which getTileType, slideAgainstTiles and setTiles read or rewrite. collectNeighbors must
 * run first on a focus object; it double-buffers the in-range set so getEnteredObjects and
 * getExitedObjects can compare it with the previous one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
  
  final int screenWidth = Config.getInt("ScreenW");
  
  final int screenHeight = Config.getInt("ScreenH");
  
  private short[][] tileGrid;
  
  private short[] objectData;
  
  private String[] tileNames;
  
  private String[] spriteNames;
  
  /**
   * Slots hold both tile and decoration sheets: drawTiles refills them from tileNames and then
   * from spriteNames on every call.
   */
  private SpriteSheet[] tileSprites = new SpriteSheet[16];
  
  TileCache viewState = new TileCache(this);
  
  int offsetX;
  
  int offsetY;
  
  int mapWidth;
  
  int mapHeight;
  
  ObjectList allObjects = new ObjectList();
  
  ObjectList pendingObjects = new ObjectList();
  
  /**
   * In-range objects after the latest collectNeighbors; swapped with nearbyObjects, which then
   * holds the previous set.
   */
  private ObjectList visibleObjects = new ObjectList();
  
  private ObjectList nearbyObjects = new ObjectList();
  
  private SceneObject focusObject;
  
  /**
   * Returned by both getEnteredObjects and getExitedObjects, so a later call clears the list an
   * earlier call returned.
   */
  private ObjectList resultObjects = new ObjectList();
  
  private int[] clipBounds = new int[4];
  
  public TileMap(String path)
      throws IOException {
    DataInputStream stream;
    // Versions above 110 are rejected, and the tile size must then be exactly 16 by 16.
    if ((stream = RandomPool.openResource(path)).readInt() > 110) {
      throw new ScriptException("Invalid tile version");
    }
    
    short tileWidth = stream.readShort();
    short tileHeight = stream.readShort();
    
    if (tileWidth != 0x10 || tileHeight != 0x10) {
      throw new ScriptException("Invalid map tile size");
    }
    
    mapWidth = stream.readShort();
    mapHeight = stream.readShort();
    
    tileNames = new String[stream.readShort()];
    for (int i = 0; i < tileNames.length; i++) {
      tileNames[i] = stream.readUTF();
      SpriteSheet.load(tileNames[i]);
    }
    
    // Indexed column first, then row, matching the column-major read order below.
    this.tileGrid = new short[mapWidth][mapHeight];
    
    for (int col = 0; col < mapWidth; col++) {
      for (int row = 0; row < mapHeight; row++) {
        this.tileGrid[col][row] = stream.readShort();
      }
    }
    
    spriteNames = new String[stream.readShort()];
    
    for (int i = 0; i < spriteNames.length; i++) {
      spriteNames[i] = stream.readUTF();
      SpriteSheet.load(spriteNames[i]);
    }
    
    // Six shorts per decoration record; drawTiles reads entries 1 to 5 as sheet index, frame, x, y
    // and flags.
    this.objectData = new short[stream.readShort() * 6];
    
    for (int i = 0; i < this.objectData.length; i++) {
      this.objectData[i] = stream.readShort();
    }
    
    String[] objectNames = new String[stream.readShort()];
    for (int i = 0; i < objectNames.length; i++) {
      objectNames[i] = stream.readUTF();
    }
    
    String[] objectSheetNames = new String[stream.readShort()];
    for (int i = 0; i < objectSheetNames.length; i++) {
      objectSheetNames[i] = stream.readUTF();
    }
    
    short count = stream.readShort();
    for (int i = 0; i < count; i++) {
      SceneObject object;
      if ((object = new SceneObject(stream,
          objectNames, objectSheetNames)).sprite != null) {
        SettingsUtil sprite = object.sprite;
        // Objects with a sprite start from a random time within their frame.
        sprite.time = RandomPool
            .randomBelowMain(sprite.frameLength);
      }
      allObjects.add(object);
    }
    stream.close();
    
  }
  
  public final void collectNeighbors(SceneObject object) {
    int tileX = object.tileX;
    int tileY = object.tileY;
    focusObject = object;
    
    // Swapping moves the previous in-range set into nearbyObjects without copying it.
    ObjectList temp = visibleObjects;
    visibleObjects = nearbyObjects;
    nearbyObjects = temp;
    visibleObjects.clear();
    
    for (int i = 0; i < allObjects.count; i++) {
      SceneObject other;
      if ((other = ((SceneObject) allObjects.elements[i])) == object) {
        continue;
      }
      // Only objects with two or three extraData entries take part; entry 0 is an enter radius
      // checked as a square, so with radius 3 an object 3 units off on both axes is in and one 4
      // off on either axis is out.
      if (other.extraData != null &&
          other.extraData.length >= 2 &&
          other.extraData.length <= 3) {
        short radius = other.extraData[0];
        if (Math.abs(tileX - other.tileX) <= radius &&
            Math.abs(tileY - other.tileY) <= radius) {
          visibleObjects.add(other);
        }
      }
    }
  }
  
  public final ObjectList getExitedObjects() {
    int tileX = focusObject.tileX;
    int tileY = focusObject.tileY;
    resultObjects.clear();
    
    for (int i = 0; i < nearbyObjects.count; i++) {
      SceneObject other = (SceneObject) nearbyObjects.elements[i];
      // An object that left the enter radius but is still within extraData[1] is put back into
      // visibleObjects, so the next collectNeighbors still counts it as previously present; only
      // beyond that range is it reported as exited.
      if (visibleObjects.indexOf(other) < 0 &&
          other.extraData != null) {
        short range = other.extraData[1];
        if ((Math.abs(tileX - other.tileX) <= range) &&
            (Math.abs(tileY - other.tileY) <= range)) {
          visibleObjects.add(other);
        } else {
          resultObjects.add(other);
        }
      }
    }
    
    return resultObjects;
  }
  
  public final void removeObject(SceneObject object) {
    allObjects.remove(object);
  }
  
  /**
   * xmin and ymin are the first tile column and row, columns and rows are counts, and x and y are the
   * screen position of that first tile.
   */
  final void drawTiles(Graphics graphics, int x, int y, int xmin, int ymin, int columns, int rows) {
    int endX;
    int endY;
    graphics.setColor(0);
    
    loadSprites(tileNames);
    
    // Clamps the block to the map's right and bottom edges.
    if ((endX = xmin + columns) > mapWidth) {
      endX = mapWidth;
    }
    
    if ((endY = ymin + rows) > mapHeight) {
      endY = mapHeight;
    }
    
    int col = xmin;
    int difX = x;
    while (col < endX) {
      int difY = y;
      for (int row = ymin; row < endY; row++) {
        // bits 14-15: sheet, bits 7-13: frame, bits 5-6: transform
        short tile = tileGrid[col][row];
        int sheetIndex = tile >>> 14 & 0x3;
        // The two transform bits are doubled before use, so bits 5-6 holding 3 pass 6 to
        // drawFrame.
        tileSprites[sheetIndex].drawFrame(graphics, tile >>> 7 & 0x7F, difX, difY, (tile >>> 5 & 0x3) << 1);
        difY += 16;
      }
      col++;
      difX += 16;
    }
    
    if (rows == 0 || columns == 0) {
      return;
    }
    
    // Replaces the tile sheets in tileSprites with decoration sheets, which is why each call
    // starts by reloading tileNames.
    loadSprites(spriteNames);
    
    int width = columns << 4;
    int height = rows << 4;
    
    int clippedX = graphics.getClipX();
    int clippedY = graphics.getClipY();
    int clippedW = graphics.getClipWidth();
    int clippedH = graphics.getClipHeight();
    
    // The caller's clip is saved above and restored at the end, so decorations that overhang the
    // block are cut off at its edges.
    graphics.setClip(x, y, width, height);
    
    clipBounds[0] = x;
    clipBounds[1] = y;
    clipBounds[2] = x + width;
    clipBounds[3] = y + height;
    
    for (int i = 0; i < objectData.length; i += 6) {
      SpriteSheet sheet = tileSprites[objectData[i + 1]];
      short frame = objectData[i + 2];
      
      int[] frameRect = sheet.getFrameRect(frame);
      
      // Map pixels become screen pixels: a decoration at x 100 with xmin 5 and x 0 lands at 100 -
      // 80 + 0 = 20.
      int screenX = objectData[i + 3] - (xmin << 4) + x;
      int screenY = objectData[i + 4] - (ymin << 4) + y;
      
      short flags = objectData[i + 5];
      
      int frameX = frameRect[0];
      int frameY = frameRect[1];
      int frameW = frameRect[2];
      int frameH = frameRect[3];
      int left;
      int top;
      // Flags 2, 4 and 6 mirror the frame rectangle about the anchor on both axes, on x only or on
      // y only, so the culling box matches the flipped image; any other value uses it as stored.
      switch (flags) {
        case 2:
          left = screenX - frameX - frameW;
          top = screenY - frameY - frameH;
          break;
        case 4:
          left = screenX - frameX - frameW;
          top = screenY + frameY;
          break;
        case 6:
          left = screenX + frameX;
          top = screenY - frameY - frameH;
          break;
        default:
          left = screenX + frameX;
          top = screenY + frameY;
          break;
      }
      
      boolean visible = false;
      
      if ((left < clipBounds[2]) &&
          (left + frameW > clipBounds[0]) &&
          (top < clipBounds[3]) &&
          (top + frameH > clipBounds[1])) {
        visible = true;
      }
      if (visible) {
        sheet.drawWithFlags(graphics, frame, screenX, screenY, flags);
      }
    }
    
    graphics.setClip(clippedX, clippedY, clippedW, clippedH);
  }
  
  public final SceneObject findNearestObject() {
    // Squared distances of 32767 or more are never chosen, and null is returned when nothing
    // qualifies.
    int bestDist = 32767;
    
    int tileX = focusObject.tileX;
    int tileY = focusObject.tileY;
    
    SceneObject nearest = null;
    for (int i = 0; i < visibleObjects.count; i++) {
      SceneObject obj;
      if ((obj = ((SceneObject) visibleObjects.elements[i]))
          .extraData == null ||
          obj.extraData.length != 3) {
        continue;
      }
      int dx = Math.abs(tileX - obj.tileX);
      int dy = Math.abs(tileY - obj.tileY);
      int distance;
      // Compares squared distances, so no square root is needed; dx 3 and dy 4 give 25.
      if ((distance = dx * dx + dy * dy) < bestDist) {
        bestDist = distance;
        nearest = obj;
      }
    }
    return nearest;
  }
  
  public final void clampOffset(int x, int y, int[] result) {
    int tw;
    int th;
    int dx;
    int dy;
    int centerY;
    int centerX;
    tw = this.mapWidth << 4;
    th = this.mapHeight << 4;
    // dx and dy are the offsets that would put (x, y) at the screen centre, before clamping.
    centerX = this.screenWidth / 2;
    centerY = this.screenHeight / 2;
    dx = centerX - x;
    dy = centerY - y;
    // With screen width 240 and a 40-tile (640-pixel) map, x 100 gives 20, clamped to 0, and x 600
    // gives -480, clamped to 240 - 640 = -400. A map no wider than the screen is centred instead.
    if (tw > this.screenWidth) {
      if (dx < this.screenWidth - tw) {
        dx = this.screenWidth - tw;
      } else if (dx > 0) {
        dx = 0;
      }
    } else {
      dx = (this.screenWidth - tw) / 2;
    }
    if (th > this.screenHeight) {
      if (dy < this.screenHeight - th) {
        dy = this.screenHeight - th;
      } else if (dy > 0) {
        dy = 0;
      }
    } else {
      dy = (this.screenHeight - th) / 2;
    }
    result[0] = dx;
    result[1] = dy;
  }
  
  public final int getTileType(SceneObject object) {
    // Divides by 16 to find the tile under the object; low-five-bit types above 5 map to 0-based
    // indexes (7 gives 1), and all others give -1.
    int tx = object.tileX / 16;
    int ty = object.tileY / 16;
    int type;
    if ((type = tileGrid[tx][ty] & 0x1F) > 5) {
      return type - 6;
    }
    return -1;
  }
  
  public final void getMapSize(int[] arr) {
    arr[0] = mapWidth;
    arr[1] = mapHeight;
  }
  
  public final void slideAgainstTiles(SceneObject object, int dx, int dy, int[] out) {
    // The collision box reaches 12 pixels left and right and 6 up and down from the object's
    // position.
    int left = object.tileX - 12;
    int top = object.tileY - 6;
    int right = object.tileX + 12;
    int bottom = object.tileY + 6;
    int i;
    out[0] = dx;
    out[1] = dy;
    
    if (dx > 0) {
      int xcol = (right + dx) / 16;
      int minY = top / 16;
      int maxY = bottom / 16;
      for (i = minY; i <= maxY; i++) {
        // Type 1 in the low five bits is solid, and out[0] stops the box one pixel short of that
        // column: right 30 moving 5 hits column 2, giving 32 - 30 - 1 = 1.
        if ((tileGrid[xcol][i] & 0x1F) == 1) {
          out[0] = (xcol << 4) - right - 1;
          // When there is no vertical movement, or this is the object's own row, the blocked
          // distance becomes vertical movement toward an open neighbouring row: dx 5 with out[0] 1
          // and the row above open gives out[1] = -4.
          if (out[1] == 0 || object.tileY / 16 == i) {
            if ((tileGrid[xcol][i - 1] & 0x1F) != 1) {
              out[1] = (out[0] - dx);
            } else if ((tileGrid[xcol][i + 1] & 0x1F) != 1) {
              out[1] = (dx - out[0]);
            }
          }
        }
      }
    }
    
    if (dx < 0) {
      int xcol = (left + dx) / 16;
      int minY = top / 16;
      int maxY = bottom / 16;
      for (i = minY; i <= maxY; i++) {
        if ((tileGrid[xcol][i] & 0x1F) == 1) {
          // Mirrors the rightward case and stops the left edge one pixel past the solid column's
          // right side.
          out[0] = (xcol + 1 << 4) - left + 1;
          if (out[1] == 0 || object.tileY / 16 == i) {
            if ((tileGrid[xcol][i - 1] & 0x1F) != 1) {
              out[1] = (dx - out[0]);
            } else if ((tileGrid[xcol][i + 1] & 0x1F) != 1) {
              out[1] = (out[0] - dx);
            }
          }
        }
      }
    }
    
    // The vertical checks run after the horizontal ones and read the out values already adjusted
    // there, so a slide set above can be replaced here.
    if (dy > 0) {
      int yrow = (bottom + dy) / 16;
      int minX = left / 16;
      int maxX = right / 16;
      for (i = minX; i <= maxX; i++) {
        if ((tileGrid[i][yrow] & 0x1F) == 1) {
          out[1] = (yrow << 4) - bottom - 1;
          if (out[0] == 0 || object.tileX / 16 == i) {
            if ((tileGrid[i + 1][yrow] & 0x1F) != 1) {
              out[0] = (dy - out[1]);
            } else if ((tileGrid[i - 1][yrow] & 0x1F) != 1) {
              out[0] = (out[1] - dy);
            }
          } else {
            // A blocked column that is not the object's own column, met while out[0] is non-zero,
            // ends the whole scan at once.
            return;
          }
        }
      }
    }
    
    if (dy < 0) {
      int yrow = (top + dy) / 16;
      int minX = left / 16;
      int maxX = right / 16;
      for (i = minX; i <= maxX; i++) {
        if ((tileGrid[i][yrow] & 0x1F) != 1) {
          continue;
        }
        out[1] = (yrow + 1 << 4) - top + 1;
        if (out[0] == 0 || object.tileX / 16 == i) {
          if ((tileGrid[i + 1][yrow] & 0x1F) != 1) {
            out[0] = (out[1] - dy);
          } else if ((tileGrid[i - 1][yrow] & 0x1F) != 1) {
            out[0] = (dy - out[1]);
          }
        }
      }
    }
  }
  
  public final void addObject(SceneObject object) {
    if (this.allObjects.indexOf(object) < 0) {
      this.allObjects.add(object);
    }
  }
  
  public final void getOffset(int[] dest) {
    dest[0] = offsetX;
    dest[1] = offsetY;
  }
  
  public final void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }
  
  private void loadSprites(String[] names) {
    for (int i = 0; i < names.length; i++) {
      tileSprites[i] = SpriteSheet.load(names[i]);
    }
  }
  
  public final void markDirty() {
    viewState.dirty = true;
  }
  
  public final SceneObject findObjectById(int id) {
    for (int i = 0; i < this.allObjects.count; i++) {
      SceneObject obj;
      if ((obj = (SceneObject) this.allObjects.elements[i]).typeId == id) {
        return obj;
      }
    }
    return null;
  }
  
  public final void setTiles(int x, int y, int w, int h, int type) {
    for (int j = x; j < x + w; j++) {
      for (int i = y; i < y + h; i++) {
        // Clears only the low five type bits and ORs the new type in, so the sheet, frame and
        // transform bits are kept.
        this.tileGrid[j][i] = (short) (this.tileGrid[j][i] & 0xFFE0);
        this.tileGrid[j][i] = (short) (this.tileGrid[j][i] | type);
      }
    }
  }
  
  /**
   * Returns objects newly in range (visible now but not before). This shares resultObjects with
   * getExitedObjects.
   */
  public final ObjectList getEnteredObjects() {
    resultObjects.clear();
    for (int i = 0; i < visibleObjects.count; i++) {
      SceneObject entry;
      if ((entry = (SceneObject) visibleObjects.elements[i]).extraData != null &&
          nearbyObjects.indexOf(entry) < 0) {
        resultObjects.add(entry);
      }
    }
    return resultObjects;
  }
}
