/*
 * Stores an IndexMapper and an offset given at construction and acts as a RouteSelector whose
 * select returns 0 for every input.
 */
package unnamed;

public final class IndexedAction implements RouteSelector {
    private int offset;
    private IndexMapper mapper;

    public IndexedAction(IndexMapper mapper, int offset) {
        this.mapper = mapper;
        this.offset = offset;
    }

    public final int select(ValueStack stack, int index) {
        IndexMapper mapper = this.mapper;
        int offset = this.offset;
        return 0;
    }
}
