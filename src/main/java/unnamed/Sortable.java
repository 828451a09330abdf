package unnamed;

/**
 * What TileLayer's "drawSprite" sorts into drawing order: compareOrder is negative when this is
 * drawn before other, positive when after, and 0 when either order will do.
 */
public interface Sortable {
   /**
    * Only the sign matters; 0 leaves the two in either order.
    */
   int compareOrder(Object other);
}
