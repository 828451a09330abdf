/*
 * Loads a sprite sheet from a resource and draws it in pieces. A resource is either a plain PNG or
 * a packed format whose header lists source rectangles, frames and segments, followed by an image
 * payload. load returns sheets through a shared cache and stamps them with the engine tick. Image
 * bytes are charged either to MemoryManager or, when ImageMemory is nonzero, to a static
 * freeMemory budget that evicts cached sheets to make room. drawWithFlags seeds a static flip
 * stack that drawComposite extends as it recurses through nested frames, and static helpers fill
 * screen rectangles and draw numbers glyph by glyph.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class SpriteSheet
implements Sequencer
{
  /**
   * Shared cache that load queries by path, and that takeMemory and ensureMemory evict from one
   * entry at a time.
   */
  private static Cacheable cache;	
  /**
   * Row buffer for fillRect, created by initMemory and widened to one row when a wider fill
   * arrives.
   */
  private static int[] 	fillBuffer;
  /**
   * flipStack[0] is the entry count and entries sit at 1..count, so at most nine flips fit.
   */
  private static int[] 	flipStack;
  /**
   * Sixteen slots for pushState and popState; stackTop is the next free slot.
   */
  private static int[] 	savedStack;
  /**
   * Reused by getFrameRect, so each call overwrites the previous result.
   */
  private static int[] 	frameRect;
  /**
   * Byte budget for image pixels, set to ImageMemory times 1024 by initMemory.
   */
  private static int freeMemory;
  private static int savedState;
  private static int stackTop;
  /**
   * Scratch values shared by every drawComposite call; each call reads them right after it sets
   * them.
   */
  private static int offsetX;
  private static int offsetY;
  /**
   * Bytes this sheet took from freeMemory; reset gives exactly this amount back.
   */
  private       int imageMemory;
  private Image image;
  /**
   * Four shorts per source rectangle: x, y, width, height.
   */
  private short[] sourceRects;
  /**
   * Six shorts per frame; the first is an index into segmentData counted in shorts, not in
   * segments.
   */
  private short[] frameData;
  /**
   * Four shorts per segment: rect or nested-frame index, offset x, offset y, transform.
   */
  private short[] segmentData;
  /**
   * Engine tick of the most recent load call for this sheet.
   */
  private int 	  lastUsed; 
  /**
   * Bytes charged for this sheet, reported by getCount.
   */
  private int 	  memoryUsed;
  private boolean isPng;
  private int 	  height;
  private int 	  width;
  private String  path;

  static
  {
    MemoryManager.register(cache = new Cacheable());
    savedStack = new int[16];
    stackTop = 0;
    frameRect = new int[4];
    flipStack = new int[10];
  }

  /**
   * Indexed by anchor number 0..8, running clockwise from top-left and ending at the center;
   * transformOffsetX and transformOffsetY use the same numbering.
   */
  private static int[] anchorTable =
  { 
    Graphics.TOP     | Graphics.LEFT, 
    Graphics.TOP     | Graphics.HCENTER, 
    Graphics.TOP     | Graphics.RIGHT, 
    Graphics.VCENTER | Graphics.RIGHT,
    Graphics.BOTTOM  | Graphics.RIGHT, 
    Graphics.BOTTOM  | Graphics.HCENTER,
    Graphics.BOTTOM  | Graphics.LEFT, 
    Graphics.VCENTER | Graphics.LEFT,
    Graphics.VCENTER | Graphics.HCENTER
  };
  // SpriteSheet transform values, indexed by transform number
  public final static int[] transformMap =
  {
    0, 5, 3, 6, 2, 7, 1, 4
  };

  // Folds the flip stack (top entry first) into trans.
  // 2 flips both axes, 4 flips horizontally, 6 flips vertically.
  public static final int composeTransform(int[] flips, int trans)
  {
    int transform = trans;
    // flips[0] holds the entry count and entries sit at 1..flips[0], so the walk starts at the top
    // entry. A 0 entry leaves the running value unchanged. Example: trans 4 with a stack of [1, 4]
    // gives 0, because two horizontal flips cancel.
    for (int i = flips[0], j = trans, t = 0; i > 0; i--)
    {
      if ((t = flips[i]) == 0)
      {
        transform = j;
        continue;
      }
      // j is the running value. Two different flips compose to the third, and the same flip twice
      // gives 0. Example: j 2 and t 4 give 6. Any other j takes t unchanged.
      switch (j)
      {
        case 2:
          transform = (t == 4) ? 6 : (t == 2) ? 0 : 4;
          break;
        case 4: 
          transform = (t == 4) ? 0 : (t == 2) ? 6 : 2;
          break;         
        case 6: 
          transform = (t == 4) ? 2 : (t == 2) ? 4 : 0;
          break;
        default:
          transform = t;
          break;  
      }
      j = transform;
    }
    return transform;
  }

  final public boolean isReady()
  {
    // Readiness comes only after the tick recorded by the last load has passed, so a sheet is not
    // ready during that tick.
    if (lastUsed < Engine.getTicks()) 
    {
      return true; 
    }
    return false;
  }
  
  final public int getFrameWidth(int i)
  {
    return frameData[(i * 6) + 3];
  }
  /**
   * Calls must pair with pushState; popping at stackTop 0 indexes -1 and throws.
   */
  public final static void popState() 
  {
    savedState = savedStack[--stackTop];
  }
  /**
   * Callers must copy the four values before calling again, because the array is shared.
   */
  final public int[] getFrameRect(int i) 
  {
    int idx = i * 6;
    frameRect[0] = frameData[idx + 1];
    frameRect[1] = frameData[idx + 2];
    frameRect[2] = frameData[idx + 3];
    frameRect[3] = frameData[idx + 4];
    return frameRect;
  }
  private final static int getFreeMemory()
  {
    return freeMemory;
  }
  /**
   * Returns how far to move x from the anchor point to the left edge, for a span j. Example:
   * anchor 1 (top center) with span 28 gives -14, anchor 3 gives -28.
   */
  public final static int transformOffsetX(int i, int j) 
  {
    if ((i == 1) 
    || (i == 8)
    || (i == 5))
    {
      return -j/2;
    }
    if ((i == 2)
    || (i == 3)
    || (i == 4)) 
    {
      return -j;
    }
    return 0;
  }
  /**
   * True only when other equals the stored path string, so a String holding the path matches.
   */
  final public boolean equals(Object other)
  {
    return path.equals(other);  
  }
  /**
   * The anchor and trans arguments are table indexes, mapped through anchorTable and transformMap
   * before drawRegion.
   */
  final public void drawTransformed(Graphics g, int srcX, int srcY, int w, int h, int clipX, int clipY, int anchor, int trans)
  {
    g.drawRegion(image,  srcX,  srcY,  w,  h, transformMap[trans]
    , clipX, clipY, anchorTable[anchor]);
  }
  /**
   * Same as transformOffsetX for the vertical axis: anchors 7, 8 and 3 center, anchors 6, 5 and 4
   * sit at the bottom.
   */
  public final static int transformOffsetY(int i, int j)
  {
    if ((i == 7) 
    ||  (i == 8)
    ||  (i == 3)) 
    {
      return -j/2;
    }
    if ((i == 6) 
    ||  (i == 5)
    ||  (i == 4)) 
    {
      return -j;
    }
    return 0;
  }
  final public int getCount()
  {
    return memoryUsed;
  }
  // Draws the digits of value right-aligned in cellCount cells; leading cells use frame 0.
  final public void drawTiledColumn(Graphics g, int value, int cellCount, int spacing, int startLeft, int startTop, int transform)
  {
    int[] digits = RandomPool.intToDigits(value);
    int limit = digits[0];
    int shift = getFrameWidth(0) + spacing;
    // The total width is cellCount cells minus one trailing spacing. Example: 3 cells of width 8 with
    // spacing 2 give 3*10-2 = 28 before the anchor shift.
    startLeft += transformOffsetX(transform,(cellCount*shift)-spacing);
    startTop += transformOffsetY(transform, getFrameHeight(0) );
    int start = 0;
    // digits[0] is the digit count and the digits start at digits[2]. The first cellCount-limit cells are
    // padding drawn with frame 0.
    for(int j = cellCount-limit; start < cellCount; start++) 
    {
      if (start >= j) 
      {
        drawFrame(g, digits[(start-j)+2], startLeft, startTop, 0);
      }
      else 
      {
        drawFrame(g, 0, startLeft, startTop, 0);
      }
      startLeft += shift;
    }
  }
  public final static void fillRect(Graphics g, int x, int y, int w, int h, int rgba)
  {
    // The right and bottom edges clip to the screen size, and the left and top clip at 0. Example:
    // x -10 with w 50 gives 40 visible columns.
    if (
      (w = Math.min(x+w, Config.getInt("ScreenW")) - Math.max(0,x)) <= 0
    ||(h = Math.min(y+h, Config.getInt("ScreenH")) - Math.max(0,y)) <= 0 
    ) return;
    // w and h are now clipped to the screen. limit is how many full rows fit in fillBuffer.
    // Example: a 1000-int buffer with w=100 allows 10 rows per drawRGB. fillBuffer exists only
    // after initMemory with EffectBuffer > 0; one narrower than a row grows to the row.
    if (fillBuffer.length < w)
    {
      MemoryManager.reserve((w - fillBuffer.length) << 2);
      fillBuffer = new int[w];
    }
    int j = 0, total = h, limit = fillBuffer.length / w;
    for(limit = Math.min(limit, total); j < (limit * w); j++)
    {
      fillBuffer[j] = rgba;
    }
    // Each drawRGB re-reads the same prefilled rows with scan length w, drawing bands of limit
    // rows; the last band may be shorter. Example: h 25 with limit 10 draws 10, 10, then 5.
    for(j = 0; j < total;)
    {
      g.drawRGB(fillBuffer, 0, w , Math.max(0,x), Math.max(0,y)+j, w, Math.min(total-j,limit), true);
      j+=limit;
    }
  }
  /**
   * Any failure, including a bad header or an I/O error, surfaces as a ScriptException naming the
   * path.
   */
  private SpriteSheet(String path) 
  {
    DataInputStream s = null;
    this.path = path;
    try 
    {
      s = RandomPool.openResource(path);
      if (path.endsWith(".png")) 
      {
        // Before decoding, room for one screen-sized area of bytes is sought, either through
        // MemoryManager or by evicting from the image budget.
        int memAmount = Config.getInt("ScreenW") * Config.getInt("ScreenH");
        if (Config.getInt("ImageMemory") == 0) 
        {
          MemoryManager.ensureFree(memAmount);
        }
        else ensureMemory(memAmount);
        this.image = Image.createImage(s);
        s.close();
        this.height = image.getHeight();
        this.width = image.getWidth();
        this.isPng = true;
        // isPng was just set, so this is always width*height*4.
        int need = this.width * this.height * ( this.isPng ? 4 : Config.getInt("PixelByte"));
        if (Config.getInt("ImageMemory") == 0) 
        {
          this.memoryUsed+= need;
          MemoryManager.reserve(need);
        }
        else 
        {
          this.imageMemory += need;
          takeMemory(need);
        }
        this.memoryUsed+= 64;
        MemoryManager.reserve(64);
        // Builds a one-rectangle, one-frame, one-segment table covering the whole image. The
        // all-zero segment points at rect 0 with no offset or transform, so drawComposite of frame
        // 0 draws the entire PNG.
        this.sourceRects = new short[4];
        this.sourceRects[2] = (short)this.width;
        this.sourceRects[3] = (short)this.height;
        this.frameData = new short[6];
        this.frameData[3] = (short)this.width; 
        this.frameData[4] = (short)this.height;
        this.frameData[5] = 1;
        this.segmentData = new short[4];
        return;
      }
      //LOAD HEADER
      if (s.readInt() != 100) throw new RuntimeException();
      this.width = s.readInt();
      this.height = s.readInt();
      this.isPng = s.readBoolean();
      //COUNTS: RECT / FRAME / SEG
      int rect = s.readShort();
      int frameCount = s.readShort();
      int seg = s.readShort();
      // Table sizes in bytes, at 2 bytes per short. Example: 3 rects, 2 frames and 5 segments give
      // 24+24+40 = 88.
      int need = ( rect<<2<<1 ) 
      + ( frameCount*6 <<1 ) 
      + ( seg<<2<<1 );
      this.memoryUsed+= (need); //CLIP / IDX / SEG
      MemoryManager.reserve(need);
BreakRect:
      {
        this.sourceRects = new short[rect<<2]; //x / y / w / h
        for( int n = 0, tmp; n < rect ;n++)
        {
          tmp = (n<<2);
          this.sourceRects[tmp] = s.readShort();
          this.sourceRects[++tmp] = s.readShort();
          this.sourceRects[++tmp] = s.readShort();
          this.sourceRects[++tmp] = s.readShort();
        }
      }
LoadIdx:
      {
        this.frameData = new short[frameCount*6]; 
        for( int n = 0, tmp; n < frameCount;n++)
        {
          tmp = n*6; 
          this.frameData[tmp] = s.readShort(); //FirstSeg
          this.frameData[++tmp] = s.readShort(); //ORIGIN X
          this.frameData[++tmp] = s.readShort(); //ORIGIN Y
          this.frameData[++tmp] = s.readShort(); //WIDTH
          this.frameData[++tmp] = s.readShort(); //HEIGHT
          this.frameData[++tmp] = s.readShort(); //seg n
        }
      }
LoadSeg:
      {
        this.segmentData = new short[seg<<2];
        for( int n = 0, tmp; n < seg;n++)
        {
          tmp = n<<2;
          //IF < 0: NESTED FRAME INDEX (-n-1)
          //ELSE: SOURCE RECT INDEX
          this.segmentData[tmp] = s.readShort(); 
          this.segmentData[++tmp] = s.readShort(); //offset X
          this.segmentData[++tmp] = s.readShort(); //offset Y
          this.segmentData[++tmp] = s.readShort(); //Transform
        }
      }
      // Pixel cost is 4 bytes when the header's flag is set, otherwise PixelByte per pixel.
      int clip = this.width * this.height * ( this.isPng ? 4 : Config.getInt("PixelByte"));
      if (Config.getInt("ImageMemory") == 0)
      {
        this.memoryUsed+= clip;
        MemoryManager.reserve(clip);
      } 
      else
      {
        this.imageMemory += clip;
        takeMemory(clip);
      }
      int payloadSize;
      // The payload length precedes the bytes; free memory is sought for it before the array is
      // allocated.
      MemoryManager.ensureFree(
        payloadSize = s.readInt() 
      );
      byte[] payload = new byte[payloadSize];
      s.readFully(payload);
      s.close();
      // Before decoding, the payload goes through RandomPool.xorBytes, keyed with the decimal
      // digits of its own length.
      RandomPool.xorBytes(payload, String.valueOf(payloadSize).getBytes());
      image = Image.createImage(payload, 0, payload.length);
    }
    catch(Exception ex) 
    {
      ex.printStackTrace();
      throw new ScriptException("Don't load image " + path);
    }
  }
  private static synchronized void returnMemory(int amount) 
  {
    // Synchronized with takeMemory so concurrent returns and takes do not lose updates.
    freeMemory+=amount;
  }
  final public Object getImage() 
  {
    return image;
  }
  // A decoded image is immutable: the first draw into it replaces it with a mutable copy.
  final public Graphics getGraphics()
  {
    if (!image.isMutable())
    {
      Image copy = Image.createImage(image.getWidth(), image.getHeight());
      copy.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
      image = copy;
    }
    return image.getGraphics();
  }
  final  public void drawWithFlags(Graphics g, int idx, int x, int y, int trans)
  {
    if ((trans & 0x2) == 1) throw new ScriptException("Don't support paramert");
    // Resetting the count discards leftover entries, so each call starts with at most the one flip
    // passed in.
    flipStack[0] = 0;
    if (trans != 0)
    {
      flipStack[++flipStack[0]] = trans;   
    }   
    drawComposite(g, idx ,x, y );
  }
  /**
   * Drops the image and all tables. Only imageMemory goes back to the freeMemory budget, then both
   * counters are zeroed; a later draw on this sheet fails on the null arrays.
   */
  public final void reset() 
  {
    image = null;
    sourceRects = null;
    frameData   = null;
    segmentData = null;
    returnMemory(imageMemory);
    memoryUsed = imageMemory = 0;
  }
  private final void drawComposite(Graphics g, int frame, int curX, int curY)
  {
    int i = frame * 6;//FRAME DATA CLIP INFO 
    int k = frameData[i];     //FIRST SEG
    // Segments are four shorts each. Example: first 8 and count 2 give end 16, with segments read
    // at 8 and 12.
    int end = k + ( frameData[i+5]<<2 );//FIRST + SIZE<<2
    for(; k < end;)//LOOP SEG
    {
      short segSeqNum = segmentData[k++];
      short segOffsetX = segmentData[k++];
      short segOffsetY = segmentData[k++]; 
      short segTrans  = segmentData[k++];
      if (segSeqNum >= 0) 
      { 
        int clipAt = segSeqNum <<2;//idx to x/y/w/h
        short localClipX = sourceRects[clipAt++];
        short localClipY = sourceRects[clipAt++];
        short localClipWidth = sourceRects[clipAt++];
        short localClipHeight = sourceRects[clipAt++];
        // The drawn rectangle combines its own transform with every flip pushed by the enclosing
        // calls.
        int transform =  composeTransform(flipStack, segTrans); 

        short segW = localClipWidth, segH = localClipHeight; 
        int segX = segOffsetX, segY = segOffsetY;
        offsetX = segOffsetX; offsetY = segOffsetY;
        // apply the flip stack to the segment offset, top entry first
        for( int f = flipStack[0]; f > 0; f--)
        {
          switch (flipStack[f])
          {
            case 0:
              offsetX = segX; offsetY = segY;
            break;
            case 2:
              offsetX = -segX-segW; offsetY = -segY-segH;
            break;
            case 4:
              // Under a horizontal flip, the segment's right edge becomes its left. Example: segX
              // 5 with width 10 gives offsetX -15.
              offsetX = -segX-segW; offsetY = segY;
            break;
            case 6:
              offsetX = segX; offsetY = -segY-segH;
            break;
          }
          segX = offsetX;
          segY = offsetY;
        }
        g.drawRegion(image, localClipX, localClipY, localClipWidth, localClipHeight,
          transformMap[transform],
          curX+offsetX, curY+offsetY, 0
        );
        continue;  
      }
      // Negative indexes encode nested frames as -n-1. Example: -1 gives frame 0, -3 gives frame
      // 2.
      segSeqNum = (short)(-segSeqNum-1);
      // For a nested frame only the offset point is mirrored, by the net flip of the stack. Sizes
      // are not subtracted, because the nested frame's own rectangle segments mirror their
      // extents.
      int transform =  composeTransform(flipStack, 0);
      switch (transform)
      {
        case 0:
          offsetX = segOffsetX; offsetY = segOffsetY;
        break;
        case 2:
          offsetX = -segOffsetX; offsetY = -segOffsetY;
        break;
        case 4:
          offsetX = -segOffsetX; offsetY = segOffsetY;
        break;
        case 6:
          offsetX = segOffsetX; offsetY = -segOffsetY;
        break;
      }
      if (segTrans != 0)
      {
        // The push before recursing and the pop after it keep the stack balanced for the remaining
        // segments.
        flipStack[++flipStack[0]] = segTrans;
        drawComposite(g, segSeqNum, curX+offsetX, curY+offsetY);
        flipStack[0]--;
      }
      else 
      {
        drawComposite(g, segSeqNum, curX+offsetX, curY+offsetY);
      }
    }
  }
  private static synchronized void takeMemory(int amount)
  {
    // Evicts one cached sheet at a time until the request fits. If an eviction leaves freeMemory
    // unchanged, it throws with the remaining and needed amounts.
    while (freeMemory < amount) 
    {
      int freeCheck = freeMemory;
      cache.evict(1);
      if (freeMemory == freeCheck)
      {
        throw new ScriptException("Memory remain " + freeMemory + " need " + amount);
      }
    }
    freeMemory = (freeMemory - amount);
  }
  public synchronized static void ensureMemory(int need)
  {
    // Same loop as takeMemory, but when eviction stops freeing memory it returns quietly and takes
    // nothing.
    while(freeMemory < need)
    {
      int freeCheck = freeMemory;
      cache.evict(1);
      if (freeMemory == freeCheck) 
      {
        break;
      }
    }
  }
  final public int getFrameHeight(int i)
  {
    return frameData[(i * 6) + 4];
  }
  public static void initMemory() 
  {
    // Must run before any budgeted load and before fillRect, which needs fillBuffer.
    freeMemory = Config.getInt("ImageMemory") << 10;
    int effectBorder = Config.getInt("EffectBuffer");
    if (effectBorder > 0)
    {
      // The buffer holds EffectBuffer ints, charged at 4 bytes each.
      MemoryManager.reserve(effectBorder << 2);
      fillBuffer = new int[effectBorder];
    }
  }
  public static SpriteSheet load(String _path)
  {
    // A hit reuses the sheet already in the cache. A miss builds it, calls System.gc, and then
    // adds it.
    SpriteSheet sprite = (SpriteSheet) cache.get(_path);
    if (sprite == null) 
    {
      sprite = new SpriteSheet(_path);
      System.gc();
      cache.add(sprite);
    } 
    // Stamped on hits as well as misses, which is what isReady compares against.
    sprite.lastUsed = Engine.getTicks();
    return sprite;
  } 
//Expect push pop shall balance
  public static void pushState()
  {
    // Only 16 nested pushes fit; the next one overruns savedStack.
    savedStack[stackTop++] = savedState;
  }
  final public void drawStrip(Graphics g, int value, boolean signed, int spacing, int startLeft, int startTop, int transform) 
  {
    // Each digit value is passed straight to drawFrame as a source-rect index, and the cell pitch
    // comes from frame 0's width.
    int[] digits = RandomPool.intToDigits(value);
    int limit = digits[0];
    int lead = getFrameWidth(0) + spacing;
    // One extra cell is reserved for the sign glyph when signed is set.
    startLeft+=transformOffsetX(transform,((limit+(signed?1:0))*lead)-spacing);
    startTop+=transformOffsetY(transform,getFrameHeight(0));
    if (signed && value != 0)
    {
      // Rect 10 is used for a positive value and 11 for a negative one. A zero value draws no
      // sign, though the width above still counts a cell for it.
      drawFrame(g, 10 + ( (value > 0 ) ? 0 : 1), startLeft, startTop, 0);
      startLeft +=lead;
    }
    for(int i = 0; i < limit ; i++) 
    {
      drawFrame(g,digits[2+i], startLeft, startTop, 0);
      startLeft += lead;
    }
  }
  /**
   * idx selects a source rectangle, not a frame, so no segments or flip stack apply. In
   * drawRegion, anchor 0 means the top-left corner.
   */
  final public void drawFrame(Graphics g, int idx, int x, int y, int trans)
  {
    int clipAt = idx << 2;
    short cx = sourceRects[clipAt++];
    short cy = sourceRects[clipAt++];
    short cw = sourceRects[clipAt++];
    short ch = sourceRects[clipAt++];
    g.drawRegion(image, cx, cy, cw, ch, transformMap[trans], x, y, 0);
  } 
}
