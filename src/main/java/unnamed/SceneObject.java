/*
 * Represents an object placed on a tile grid, loaded from a binary record or built from explicit
 * values. Its sprite is held either as a SettingsUtil or as a name with an index, and getFrame and
 * setFrame work on whichever form is present. compareOrder sorts by row then column, while equals
 * compares type ids only.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SceneObject implements Sortable {
   public int transform;
   public int tileX;
   public int tileY;
   public short[] extraData;
   public int typeId;
   /**
    * Set only for the SettingsUtil form; otherwise spriteName and spriteIndex carry the sprite.
    */
   public SettingsUtil sprite;
   public String spriteName;
   public int spriteIndex;
   public ObjectList parent;
   public boolean visible = true;

   // A type flag of 1 means the sprite is taken from spriteFiles, otherwise from spriteNames.
   public SceneObject(DataInputStream stream, String[] spriteFiles, String[] spriteNames) throws IOException {
      // Record layout is type id, sprite kind, sprite index, frame, then tile x, tile y, transform,
      // extra count and that many extra shorts, all read in this order.
      this.typeId = stream.readShort();
      if(stream.readShort() == 1) {
         this.sprite = new SettingsUtil(spriteFiles[stream.readShort()], true);
         this.sprite.setFrame(stream.readShort());
      } else {
         this.spriteName = spriteNames[stream.readShort()];
         this.spriteIndex = stream.readShort();
      }

      this.tileX = stream.readShort();
      this.tileY = stream.readShort();
      this.transform = stream.readShort();
      // The count is a signed short, so a negative value throws NegativeArraySizeException.
      this.extraData = new short[stream.readShort()];

      for(int i = 0; i < this.extraData.length; ++i) {
         this.extraData[i] = stream.readShort();
      }

   }

   public final int compareOrder(Object obj) {
      SceneObject other = (SceneObject)obj;
      // Rows come first: an object at x 5, y 2 sorts before one at x 1, y 3.
      return this.tileY < other.tileY?-1:(this.tileY > other.tileY?1:(this.tileX < other.tileX?-1:(this.tileX > other.tileX?1:0)));
   }

   public final int getFrame() {
      return this.sprite != null?this.sprite.frame:this.spriteIndex;
   }

   public SceneObject(int typeId, String spriteName, int frame, int tileX, int tileY, int transform, ObjectList parent) {
      this.typeId = typeId;
      // A name ending in .ae selects the SettingsUtil form; any other name is stored with frame as
      // its index.
      if(spriteName.endsWith(".ae")) {
         this.sprite = new SettingsUtil(spriteName, true);
         this.sprite.setFrame(frame);
      } else {
         this.spriteName = spriteName;
         this.spriteIndex = frame;
      }

      this.parent = parent;
      this.tileX = tileX;
      this.tileY = tileY;
      this.transform = transform;
      this.extraData = new short[0];
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final void setPosition(int tileX, int tileY) {
      this.tileX = tileX;
      this.tileY = tileY;
   }

   public final void setFrame(int frame) {
      if(this.sprite != null) {
         // Negative frames are ignored in both forms, keeping the current frame.
         if(frame >= 0) {
            this.sprite.setFrame(frame);
         }
      } else if(frame >= 0) {
         this.spriteIndex = frame;
      }

   }

   public final boolean equals(Object obj) {
      // Objects with the same type id are equal whatever their position; a non-SceneObject
      // argument throws ClassCastException.
      SceneObject other = (SceneObject)obj;
      return other.typeId == this.typeId;
   }
}
