/*
 * Keeps objects in a circular doubly linked ring around a sentinel head node and uses it as a
 * queue. addLast links each new value just after the head, while removeFirst and index 0 take the
 * value just before it, so the oldest value comes out first. The insert and remove methods keep
 * size equal to the number of linked values.
 */
package unnamed;

public final class LinkedRing {
    /**
     * Sentinel that holds no value; when the ring is empty, its prev and next point to itself.
     */
    public ListNode head = new ListNode(null, null, null);
    public int size = 0;

    public LinkedRing() {
        this.head.prev = this.head.next = this.head;
    }

    /**
     * Links the new node between anchor and anchor.next, repairing the successor's back link first
     * and then anchor's forward link.
     */
    public final void addAfter(Object value, ListNode anchor) {
        ListNode node;
        (node = new ListNode(value, anchor, anchor.next)).next.prev = node;
        node.prev.next = node;
        ++this.size;
    }

    /**
     * Removes and returns the oldest value. On an empty ring head.prev is the head itself, so
     * removeNode throws NullPointerException.
     */
    public final Object removeFirst() {
        return this.removeNode(this.head.prev);
    }

    public final void addLast(Object value) {
        this.addAfter(value, this.head);
    }

    public final Object removeNode(ListNode node) {
        if (node == this.head) {
            throw new NullPointerException();
        } else {
            node.next.prev = node.prev;
            node.prev.next = node.next;
            --this.size;
            return node.value;
        }
    }

    /**
     * Index 0 is the oldest value at head.prev. Indexes in the first half are reached by walking
     * prev index+1 steps, the rest by walking next size-index steps; for example size 3, index 2
     * takes one next step to the newest. The index is not range-checked.
     */
    private ListNode nodeAt(int index) {
        ListNode node = this.head;
        int i;
        if (index >= this.size >> 1) {
            for (i = this.size; i > index; --i) {
                node = node.next;
            }

            return node;
        } else {
            for (i = 0; i <= index; ++i) {
                node = node.prev;
            }

            return node;
        }
    }

    public final Object removeAt(int index) {
        return this.removeNode(this.nodeAt(index));
    }

    public final Object get(int index) {
        return this.nodeAt(index).value;
    }
}
