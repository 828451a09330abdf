/*
 * An AttributeMap whose select ignores the index and returns what its RouteResolver resolves for
 * the route.
 */
package unnamed;

public final class ResourceAttributes extends AttributeMap implements RouteSelector, ObjectStore {
   private RouteResolver source;

   public final int select(ValueStack route, int index) {
      return this.source.resolve(route);
   }

   public ResourceAttributes(RouteResolver source) {
      this.source = source;
   }
}
