/*
 * Interface for a container of objects reached both by key and by integer position.
 */
package unnamed;

public interface ObjectStore {
   Object getByKey(Object key);

   Object getAt(int index);

   void setAt(int index, Object value);

   Object lookup(Object key);

   int size();

   void put(Object key, Object value);

   void setFlags(boolean first, boolean second);
}
