/*
 * Connects scripts to a tile-map scene and draws that scene. invoke matches each script call by
 * the hash code of its name with "_" in front, runs it against the TileMap and its SceneObjects,
 * and tries the plain name hash for names that do not match; a few calls go on to
 * CommandDispatcher, and names matched by neither switch go to ScriptRunner. customDraw picks a
 * routine by the hash of a command's data: the map through a wrapping tile cache, visible objects
 * in sorted order, a framed box, or a grid of tiles. Values go back through the shared result
 * Value, and arrays go back through the static nine-Value argPool, so each array result is
 * overwritten by the next call that fills the pool. map starts null and is set by the map-loading
 * call, which must run before any other map call or map drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public abstract class TileLayer extends ScriptRunner {
   /**
    * Assigned only by the map-loading script call; the map cases in invoke and the first two draw
    * routines dereference it.
    */
   private TileMap map;
   /**
    * Scratch array shared by all instances; TileMap queries write results into it, and the values
    * are then copied into argPool.
    */
   private static int[] slotValues;
   /**
    * When non-null, filterValue turns any key index missing from this list into 0; a script call
    * fills it from a list of key names.
    */
   private int[] allowedKeys;
   /**
    * One-int buffer for reading a single pixel with Image.getRGB.
    */
   private int[] pixelBuffer = new int[1];
   /**
    * Holds the nine Values created in the static block, shared by all instances and reused for
    * every array result given to scripts.
    */
   private static ObjectList argPool = new ObjectList();
   /**
    * Pixel translation applied while drawing the map and its objects, set by one script call
    * together with offsetX.
    */
   private int offsetY;
   /**
    * Stays in the range 1 to 3: one script call counts it down and wraps 0 to 3, another appends
    * it to a source name and wraps 4 to 1.
    */
   private static int cycleCounter;
   private int offsetX;

   /**
    * Unknown data hashes fall through to ScriptRunner's own customDraw.
    */
   public final void customDraw(Graphics g, DrawCommand command) {
      switch(command.data.hashCode()) {
      case -1190880878: {
         // Translating by the offset minus the current translation leaves an absolute translation
         // of offsetX, offsetY, whatever translation was already in effect.
         if(this.offsetX != 0 || this.offsetY != 0) {
            g.translate(this.offsetX - g.getTranslateX(), this.offsetY - g.getTranslateY());
         }

         TileMap tileMap = this.map;
         int clipX = 0;
         int clipY = 0;
         int clipWidth = tileMap.screenWidth;
         int clipHeight = tileMap.screenHeight;
         // Cells are 16 pixels, hence the shift by 4; a negative overflow means the map fits on
         // screen. Example: a map 10 cells wide on a 176-pixel screen gives 160 - 176 = -16, so
         // clipX is 8 and clipWidth is 160.
         int overflowX = (tileMap.mapWidth << 4) - tileMap.screenWidth;
         int overflowY = (tileMap.mapHeight << 4) - tileMap.screenHeight;
         // a map smaller than the screen is centred
         if(overflowX < 0) {
            clipX = -overflowX / 2;
            clipWidth += overflowX;
         }

         if(overflowY < 0) {
            clipY = -overflowY / 2;
            clipHeight += overflowY;
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
         TileCache cache = tileMap.viewState;
         int scrollX = tileMap.offsetX;
         int scrollY = tileMap.offsetY;
         int cellX;
         // The map offset is zero or negative when scrolled: cellX becomes the first visible cell
         // and scrollX keeps the pixels within that cell. Example: offsetX -37 gives cellX 2 and
         // scrollX -5. Scrolling by less than one cell leaves cellX 0 and scrollX at the full
         // offset.
         if((cellX = -scrollX / 16) > 0) {
            scrollX %= 16;
         } else {
            cellX = 0;
         }

         int cellY;
         if((cellY = -scrollY / 16) > 0) {
            scrollY %= 16;
         } else {
            cellY = 0;
         }

         // a jump of more than two cells rebuilds the whole cache
         if(Math.abs(cache.cellX - cellX) > 2 || Math.abs(cache.cellY - cellY) > 2) {
            cache.dirty = true;
         }

         // Within the two-cell range, shift is called at most once per direction in each frame:
         // forward when the view is more than one cell past the cache start, and back when the
         // view starts before it.
         if(!cache.dirty) {
            if(cache.cellX + 1 < cellX) {
               cache.shift(1, 0);
            }

            if(cache.cellY + 1 < cellY) {
               cache.shift(0, 1);
            }

            if(cache.cellX > cellX) {
               cache.shift(-1, 0);
            }

            if(cache.cellY > cellY) {
               cache.shift(0, -1);
            }
         } else {
            // A rebuild places the cache one cell before the view, never below cell 0, resets the
            // wrap origin to 0,0 and redraws every cached cell into the cache image.
            cache.dirty = false;
            cache.cellX = Math.max(0, cellX - 1);
            cache.cellY = Math.max(0, cellY - 1);
            cache.startX = 0;
            cache.startY = 0;
            cache.map.drawTiles(TileCache.imageGraphics, 0, 0, cache.cellX, cache.cellY, cache.cellX + TileCache.cellCountX, cache.cellY + TileCache.cellCountY);
         }

         // tileX is where the cache's first cell lands on screen: the scroll inside the cell minus
         // the pixels between the cache start and the first visible cell. Example: scrollX -5,
         // cellX 3 and cache.cellX 2 give -5 - 16 = -21.
         int tileX = scrollX - (cellX - cache.cellX << 4);
         int tileY = scrollY - (cellY - cache.cellY << 4);
         // startX and startY mark where the logical first cell sits inside the wrapped image.
         // Example: cellCountX 12 and startX 4 give splitX 64 and restWidth (12 - 4) * 16 = 128,
         // so the right-hand 128 pixels of the image are drawn first, at tileX.
         int splitX = cache.startX << 4;
         int splitY = cache.startY << 4;
         int restWidth = TileCache.cellCountX - cache.startX << 4;
         int restHeight = TileCache.cellCountY - cache.startY << 4;
         // the cache wraps around, so it is drawn in four parts
         TileCache.drawCell(g, splitX, splitY, restWidth, restHeight, tileX, tileY);
         TileCache.drawCell(g, 0, splitY, splitX, restHeight, tileX + restWidth, tileY);
         TileCache.drawCell(g, splitX, 0, restWidth, splitY, tileX, tileY + restHeight);
         TileCache.drawCell(g, 0, 0, splitX, splitY, tileX + restWidth, tileY + restHeight);
         // Restores the full-screen clip, so commands drawn after this one are not limited to the
         // map area.
         g.setClip(0, 0, tileMap.screenWidth, tileMap.screenHeight);
         if(this.offsetX != 0 || this.offsetY != 0) {
            // Returns to an absolute translation of 0,0.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
         }

         return;
      }
      case -92071639: {
         if(this.offsetX != 0 || this.offsetY != 0) {
            g.translate(this.offsetX - g.getTranslateX(), this.offsetY - g.getTranslateY());
         }

         TileMap tileMap = this.map;
         // The visible rectangle in map coordinates: the map offset is the negated scroll, so the
         // left edge is -offsetX and the right edge adds the screen width.
         int right = -tileMap.offsetX + tileMap.screenWidth;
         int bottom = -tileMap.offsetY + tileMap.screenHeight;
         int left = -tileMap.offsetX;
         int top = -tileMap.offsetY;
         // Refilled on every frame with the visible objects that overlap the view; the draw loop
         // below reads only this list.
         tileMap.pendingObjects.clear();

         for(int n = 0; n < tileMap.allObjects.count; ++n) {
            SceneObject object = (SceneObject)tileMap.allObjects.elements[n];
            if(object.visible) {
               // bounds holds x, y, width and height of the current frame, from the animation when
               // the object has one and otherwise from its sprite sheet frame.
               int[] bounds = object.sprite != null ? Animation.loadAnimation(object.sprite.animationName).getFrameBounds(object.sprite.frame) : SpriteSheet.load(object.spriteName).getFrameRect(object.spriteIndex);
               int boundsX = bounds[0];
               int boundsY = bounds[1];
               int boundsWidth = bounds[2];
               int boundsHeight = bounds[3];
               int x;
               int y;
               // Transform 2 flips the box on both axes, 4 only horizontally and 6 only
               // vertically; any other value uses the box as given. Example: with transform 4,
               // bounds x -8 and width 16 at tileX 100 give x = 100 + 8 - 16 = 92.
               switch(object.transform) {
               case 2:
                  x = object.tileX - boundsX - boundsWidth;
                  y = object.tileY - boundsY - boundsHeight;
                  break;
               case 4:
                  x = object.tileX - boundsX - boundsWidth;
                  y = object.tileY + boundsY;
                  break;
               case 6:
                  x = object.tileX + boundsX;
                  y = object.tileY - boundsY - boundsHeight;
                  break;
               default:
                  x = object.tileX + boundsX;
                  y = object.tileY + boundsY;
               }

               // Overlap test with exclusive edges; a queued object skips the play call below
               // because the draw loop plays it after drawing.
               if(x < right && x + boundsWidth > left && y < bottom && y + boundsHeight > top) {
                  tileMap.pendingObjects.add(object);
                  continue;
               }
            }

            // Hidden or off-screen animated objects still get play() here, so every animated
            // object gets exactly one play call per frame whether or not it is drawn.
            if(object.sprite != null) {
               object.sprite.play();
            }
         }

         ObjectList pending = tileMap.pendingObjects;

         // insertion sort into drawing order
         for(int n = 0; n < pending.count; ++n) {
            // Swaps only while compareOrder is above 0, so elements that compare equal keep their
            // list order.
            for(int k = n; k > 0 && ((Sortable)pending.elements[k - 1]).compareOrder(pending.elements[k]) > 0; --k) {
               Object swap = pending.elements[k];
               pending.elements[k] = pending.elements[k - 1];
               pending.elements[k - 1] = swap;
            }
         }

         for(int n = 0; n < tileMap.pendingObjects.count; ++n) {
            SceneObject object = (SceneObject)tileMap.pendingObjects.elements[n];
            // Draw positions are the object's map coordinates plus the map offset.
            int originX = tileMap.offsetX;
            int originY = tileMap.offsetY;
            if(object.sprite != null) {
               Animation.loadAnimation(object.sprite.animationName).draw(g, object.sprite.frame, -1, object.sprite.time, originX + object.tileX, originY + object.tileY, object.transform, object.parent);
               object.sprite.play();
            } else {
               SpriteSheet.load(object.spriteName).drawFrame(g, object.spriteIndex, originX + object.tileX, originY + object.tileY, object.transform);
            }
         }

         if(this.offsetX != 0 || this.offsetY != 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
         }

         return;
      }
      case 132355872: {
         // The sheet comes from the Layer pooled at index command.clipX. Command fields carry the
         // box centre x (drawX) and y (anchor), its width (flags) and height (color), and a
         // palette index (width). Frames 0, 2, 6 and 8 are the corners, 1 and 7 the top and bottom
         // edges, and 3 and 5 the sides.
         SpriteSheet sheet = ((Layer)RandomPool.getPooled(command.clipX).value).getSheet();
         int x = command.drawX;
         int y = command.anchor;
         int width = command.flags;
         int height = command.color;
         int color;
         // without a configured colour the centre pixel of the sheet fills the box
         if((color = Config.palette[command.width]) == 0) {
            Image image = (Image)sheet.getImage();
            int imageWidth = image.getWidth();
            // Reads one pixel from the middle of the sheet image into pixelBuffer. A palette entry
            // of 0 is treated as unset, so it can never be used as the fill colour.
            image.getRGB(this.pixelBuffer, 0, 1, imageWidth / 2, image.getHeight() / 2, 1, 1);
            color = this.pixelBuffer[0];
         }

         int frameWidth = sheet.getFrameWidth(0);
         int frameHeight = sheet.getFrameHeight(0);
         // The box is rounded down to whole frames and centred on x, y. Example: width 100 with
         // 16-pixel frames gives 6 columns and halfWidth 48, so the edge frames run from x - 48 to
         // x + 48.
         int columns = width / frameWidth;
         int rows = height / frameHeight;
         int halfWidth = columns * frameWidth / 2;
         int halfHeight = rows * frameHeight / 2;

         // Top and bottom edges, one frame per column.
         for(int n = 0; n < columns; ++n) {
            sheet.drawFrame(g, 1, x - halfWidth + n * frameWidth, y - halfHeight, 0);
            sheet.drawFrame(g, 7, x - halfWidth + n * frameWidth, y + halfHeight, 0);
         }

         // Left and right sides, one frame per row.
         for(int n = 0; n < rows; ++n) {
            sheet.drawFrame(g, 3, x - halfWidth, y - halfHeight + n * frameHeight, 0);
            sheet.drawFrame(g, 5, x + halfWidth, y - halfHeight + n * frameHeight, 0);
         }

         // Corners are drawn after the edges, so they cover the ends of the edge runs.
         sheet.drawFrame(g, 0, x - halfWidth, y - halfHeight, 0);
         sheet.drawFrame(g, 2, x + halfWidth, y - halfHeight, 0);
         sheet.drawFrame(g, 6, x - halfWidth, y + halfHeight, 0);
         sheet.drawFrame(g, 8, x + halfWidth, y + halfHeight, 0);
         g.setColor(color);
         // The fill starts at the top-left corner and spans the whole rounded box.
         g.fillRect(x - halfWidth, y - halfHeight, columns * frameWidth, rows * frameHeight);
         return;
      }
      case 136286369: {
         SpriteSheet sheet = ((Layer)RandomPool.getPooled(command.clipX).value).getSheet();
         int frameWidth = sheet.getFrameWidth(0);
         int frameHeight = sheet.getFrameHeight(0);
         // Tiles frame 0 in a grid of drawX rows by anchor columns, starting at flags, color; a
         // zero count on either axis draws nothing.
         int rows = command.drawX;
         int columns = command.anchor;
         int left = command.flags;
         int top = command.color;

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               sheet.drawFrame(g, 0, left + column * frameWidth, top + row * frameHeight, 0);
            }
         }

         return;
      }
      default:
         super.customDraw(g, command);
      }

   }

   /**
    * Returns the value unchanged when no key list is set, or when the value is in the list;
    * otherwise returns 0. Every key query in invoke passes through it.
    */
   private int filterValue(int value) {
      if(this.allowedKeys == null) {
         return value;
      } else {
         for(int n = 0; n < this.allowedKeys.length; ++n) {
            if(this.allowedKeys[n] == value) {
               return value;
            }
         }

         return 0;
      }
   }

   // XORs every byte with 5 in place and reads the result as UTF-8
   public static String xorDecode(byte[] data) {
      // The array is modified in place, which is why each caller passes a newly created array; if
      // UTF-8 conversion fails the result is null.
      int length = data.length;
      for(int n = 0; n < length; ++n) {
         data[n] = (byte)(data[n] ^ 5);
      }

      String text;
      try {
         text = new String(data, "UTF-8");
      } catch (Exception e) {
         text = null;
      }

      return text;
   }

   /**
    * Cases that return null give the script no value; the others return this.result, which every
    * call shares and overwrites.
    */
   public final Value invoke(ScriptInstance script, String name, Value[] args) {
      // Only one case sets these; for the other calls that reach CommandDispatcher they stay null.
      Integer first = null;
      Integer second = null;
      switch(("_" + name).hashCode()) {
      case -2027472122: {
         SceneObject object = (SceneObject)args[0].getValue();
         this.result.setString(object.sprite.animationName);
         return this.result;
      }
      case -1865779206:
         // An argument of type 2 is read with getInt as an object id and looked up on the map; any
         // other argument is cast to a SceneObject directly.
         if(args[0].getType() == 2) {
            this.map.collectNeighbors(this.map.findObjectById(args[0].getInt()));
         } else {
            this.map.collectNeighbors((SceneObject)args[0].getValue());
         }

         return null;
      case -1756990196:
         this.map.markDirty();
         return null;
      case -1550164263:
         // Prepares resources and clears the engine flag, then counts cycleCounter down, wrapping
         // from 1 to 3.
         prepareResources();
         engine.setFlag(false);
         if(--cycleCounter <= 0) {
            cycleCounter = 3;
         }

         return null;
      case -1489923859:
         this.map.setTiles(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt());
         return null;
      case -1327872984:
         this.result.setInt(((SceneObject)args[0].getValue()).typeId);
         return this.result;
      case -1269101718:
      // These names take no numbers; they leave the switch and go to CommandDispatcher.
      case -419613100:
      case 640494237:
         break;
      case -1141346940: {
         // The whole pool is returned, so slot 0 holds the object count and tells the script how
         // many of the following slots hold current type ids; with nine Values there is room for
         // eight ids.
         ObjectList objects = this.map.getExitedObjects();
         ((Value)argPool.get(0)).setInt(objects.size());

         for(int n = 0; n < objects.size(); ++n) {
            ((Value)argPool.get(n + 1)).setInt(((SceneObject)objects.get(n)).typeId);
         }

         this.result.setArray(argPool);
         return this.result;
      }
      case -873337817:
         this.result.setInt(((SceneObject)args[0].getValue()).getFrame());
         return this.result;
      case -742589777:
         this.result.setObject(((SceneObject)args[0].getValue()).sprite);
         return this.result;
      case -693984864:
         ((SceneObject)args[0].getValue()).setPosition(args[1].getInt(), args[2].getInt());
         return null;
      case -691674179:
         // intValue is read from each argument as it stands, and both numbers are passed to
         // CommandDispatcher after the switch.
         first = new Integer(args[0].intValue);
         second = new Integer(args[1].intValue);
         break;
      case -532195178: {
         // Argument 6, if it is a list, becomes the object's list of sprite names and each of
         // those sheets is loaded; any other type passes null.
         SceneObject object = new SceneObject(args[0].getInt(), args[1].getString(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt(), toArgList(args[6]));
         this.map.addObject(object);
         this.result.setObject(object);
         return this.result;
      }
      case -298971922: {
         SceneObject object;
         if((object = this.map.findObjectById(args[0].getInt())) != null) {
            this.result.setObject(object);
         } else {
            this.result.clear();
         }

         return this.result;
      }
      case 40633816:
         ((SceneObject)args[0].getValue()).setVisible(args[1].isTrue());
         return null;
      case 66566838:
         // Stores the string argument in Config, prepares resources, then loads a source whose
         // name ends in the current cycleCounter, and finally counts the counter up, wrapping from
         // 3 to 1.
         Config.setString(xorDecode(new byte[]{}), args[0].getString());
         prepareResources();
         engine.loadSource(new StringBuffer(String.valueOf(xorDecode(new byte[]{}))).append(cycleCounter).toString(), true);
         if(++cycleCounter > 3) {
            cycleCounter = 1;
         }

         return null;
      case 100696134:
         // Takes effect on the next draw of the map and of the objects.
         this.offsetX = args[0].getInt();
         this.offsetY = args[1].getInt();
         return null;
      case 325371430: {
         SceneObject object = (SceneObject)args[0].getValue();
         // Type 5 is a list: its items become extraData as shorts, each cut to 16 bits (70000
         // becomes 4464). Any other type clears extraData.
         if(args[1].getType() == 5) {
            ObjectList items;
            short[] data = new short[(items = args[1].getArray()).size()];

            for(int n = 0; n < data.length; ++n) {
               data[n] = (short)((Value)items.get(n)).getInt();
            }

            object.extraData = data;
            return null;
         }

         object.extraData = null;
         return null;
      }
      case 552808325:
         this.result.setInt(this.map.getTileType((SceneObject)args[0].getValue()));
         return this.result;
      case 564072455:
         // TileMap writes the map size into the first two slots of slotValues, which are copied
         // into the pool.
         this.map.getMapSize(slotValues);

         for(int n = 0; n < 2; ++n) {
            ((Value)argPool.get(n)).setInt(slotValues[n]);
         }

         this.result.setArray(argPool);
         return this.result;
      case 689517232: {
         ObjectList objects = this.map.getEnteredObjects();
         ((Value)argPool.get(0)).setInt(objects.size());

         for(int n = 0; n < objects.size(); ++n) {
            ((Value)argPool.get(n + 1)).setInt(((SceneObject)objects.get(n)).typeId);
         }

         this.result.setArray(argPool);
         return this.result;
      }
      case 779826105:
         prepareResources();

         try {
            String path = args[0].getString();
            // If the TileMap constructor throws, the previous map stays in place; the message is
            // built from the path up to its first dot.
            this.map = new TileMap(path);
            postMessage(new StringBuffer(String.valueOf(path.substring(0, path.indexOf(".")))).append(xorDecode(new byte[]{})).toString());
         } catch (Exception e) {
            e.printStackTrace();
         }

         return null;
      case 790367148: {
         // Frame counts are read before prepareResources and passed as the three numbers for the
         // new script.
         int[] values = frame.getFrameCounts();
         prepareResources();
         engine.getRunner().startScript(args[0].getString(), values[0], values[1], values[2]);
         return null;
      }
      case 874683635:
         // Returns the clamped position without applying it; a later case clamps the same way and
         // then calls setOffset.
         this.map.clampOffset(args[0].getInt(), args[1].getInt(), slotValues);
         ((Value)argPool.get(0)).setInt(slotValues[0]);
         ((Value)argPool.get(1)).setInt(slotValues[1]);
         this.result.setArray(argPool);
         return this.result;
      case 985428432:
         // The current map offset goes back as a two-value array.
         this.map.getOffset(slotValues);
         ((Value)argPool.get(0)).setInt(slotValues[0]);
         ((Value)argPool.get(1)).setInt(slotValues[1]);
         this.result.setArray(argPool);
         return this.result;
      case 1013905593: {
         SceneObject object;
         // With no object found, clear() makes the result empty instead of passing a null object.
         if((object = this.map.findNearestObject()) != null) {
            this.result.setObject(object);
         } else {
            this.result.clear();
         }

         return this.result;
      }
      case 1060482391:
         this.map.removeObject((SceneObject)args[0].getValue());
         return null;
      case 1077751338: {
         SceneObject object = (SceneObject)args[0].getValue();
         ((Value)argPool.get(0)).setInt(object.tileX);
         ((Value)argPool.get(1)).setInt(object.tileY);
         this.result.setArray(argPool);
         return this.result;
      }
      // No count is written here: the shorts fill the pool from slot 0 and the whole pool is
      // returned.
      case 1265524249: {
         short[] data;
         if((data = ((SceneObject)args[0].getValue()).extraData) != null) {
            for(int n = 0; n < data.length; ++n) {
               ((Value)argPool.get(n)).setInt(data[n]);
            }

            this.result.setArray(argPool);
         } else {
            this.result.clear();
         }

         return this.result;
      }
      case 1383019782: {
         ObjectList items;
         if((items = args[0].getArray()) != null && items.size() > 0) {
            // Each name becomes a key index through ColorUtil.keyIndex; a null or empty list
            // removes the filter.
            this.allowedKeys = new int[items.size()];

            for(int n = 0; n < items.size(); ++n) {
               this.allowedKeys[n] = ColorUtil.keyIndex(((Value)items.get(n)).getString());
            }

            return null;
         }

         this.allowedKeys = null;
         return null;
      }
      case 1590186652:
         ((SceneObject)args[0].getValue()).setFrame(args[1].getInt());
         return null;
      case 1691572891:
         // The key index is filtered first, so a key missing from the list is checked as index 0.
         this.result.setBoolean(ColorUtil.isHeld(this.filterValue(ColorUtil.keyIndex(args[0].getString()))));
         return this.result;
      case 1691572893:
         this.result.setBoolean(ColorUtil.isRepeating(this.filterValue(ColorUtil.keyIndex(args[0].getString())), args[1].getInt(), args[2].getInt()));
         return this.result;
      case 1759559646:
         this.map.setOffset(args[0].getInt(), args[1].getInt());
         return null;
      case 1939629865: {
         // The object's screen position: its map coordinates plus the map offset.
         this.map.getOffset(slotValues);
         SceneObject object = (SceneObject)args[0].getValue();
         ((Value)argPool.get(0)).setInt(slotValues[0] + object.tileX);
         ((Value)argPool.get(1)).setInt(slotValues[1] + object.tileY);
         this.result.setArray(argPool);
         return this.result;
      }
      case 2091494314:
         this.map.clampOffset(args[0].getInt(), args[1].getInt(), slotValues);
         this.map.setOffset(slotValues[0], slotValues[1]);
         return null;
      case 2109392056:
         // slideAgainstTiles leaves two results in slotValues, which go back as a two-value array.
         this.map.slideAgainstTiles((SceneObject)args[0].getValue(), args[1].getInt(), args[2].getInt(), slotValues);
         ((Value)argPool.get(0)).setInt(slotValues[0]);
         ((Value)argPool.get(1)).setInt(slotValues[1]);
         this.result.setArray(argPool);
         return this.result;
      default:
         // Names with no match under the "_" prefix are matched again by their plain hash code.
         switch(name.hashCode()) {
         case -1819965287:
            // The held key is filtered, so a key missing from the list reports the name stored at
            // index 0.
            setResult(ColorUtil.keyNames[this.filterValue(ColorUtil.heldKey())]);
            return this.result;
         case -588335264:
            ((SceneObject)args[0].getValue()).parent = toArgList(args[1]);
            return null;
         default:
            return super.invoke(script, name, args);
         }
      }

      // the remaining calls go to the dispatcher with up to two numbers
      Integer nameHash = new Integer(name.hashCode());
      Value result = this.result;
      // prepare is called before every dispatch.
      CommandDispatcher.prepare();
      CommandDispatcher.dispatch(nameHash, result, first, second);
      return this.result;
   }

   /**
    * Runs before a map, source or script is loaded. Config values are in kilobytes, so the shift
    * by 10 gives bytes (512 becomes 524288). A sprite limit is used only when it is between 1 and
    * 1499; the general limit is applied only when the sprite limit is not positive and the general
    * value is below 1800. A collection is requested at the end.
    */
   private static void prepareResources() {
      Engine.prepare();
      RenderQueue.flushBuffers();
      int spriteLimit;
      if((spriteLimit = Config.getInt(xorDecode(new byte[]{}))) > 0 && spriteLimit < 1500) {
         SpriteSheet.ensureMemory(spriteLimit << 10);
      }

      int memoryLimit = Config.getInt(xorDecode(new byte[]{}));
      if(spriteLimit <= 0 && memoryLimit < 1800) {
         MemoryManager.ensureFree(memoryLimit << 10);
      }

      System.gc();
   }

   public TileLayer(Engine engine) {
      super(engine);
   }

   // copies the names of a list value and loads a sprite sheet for each
   private static ObjectList toArgList(Value value) {
      // Type 5 marks a list; for any other type the result is null, and callers store that null as
      // given.
      if(value.type != 5) {
         return null;
      }

      ObjectList names = new ObjectList();
      ObjectList items = value.getArray();

      // Each item's value is cast to String, so an item that holds anything else throws
      // ClassCastException. Loading each sheet here means the sheets are already loaded when the
      // object is first drawn.
      for(int n = 0; n < items.count; ++n) {
         String spriteName = (String)((Value)items.elements[n]).value;
         names.add(spriteName);
         SpriteSheet.load(spriteName);
      }

      return names;
   }

   static {
      // Creates the nine shared Values reused for every array result; slotValues has four slots,
      // but the calls here copy at most two of them.
      for(int n = 0; n < 9; ++n) {
         argPool.add(new Value((byte)0));
      }

      slotValues = new int[4];
      cycleCounter = 1;
   }
}
