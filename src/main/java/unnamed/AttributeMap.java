/*
 * Keeps attributes in a Hashtable created on the first non-null put, so lookups before that return
 * null; mapIndex returns 0 for every index.
 */
package unnamed;

import java.util.Hashtable;

public class AttributeMap extends BaseObject implements IndexMapper, ObjectStore {
   private Hashtable table;

   public final int mapIndex(int index) {
      return 0;
   }

   public final Object getByKey(Object key) {
      return this.table == null?null:this.table.get(key);
   }

   // a null value removes the key
   public final void put(Object key, Object value) {
      if(value != null) {
         if(this.table == null) {
            this.table = new Hashtable(4);
         }

         this.table.put(key, value);
      } else if(this.table != null) {
         this.table.remove(key);
      }
   }
}
