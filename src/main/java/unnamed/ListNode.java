/*
 * Doubly linked list node whose value and prev/next links are public and set as given by the
 * constructor.
 */
package unnamed;

public final class ListNode {
    public Object value;
    public ListNode prev;
    public ListNode next;

    public ListNode(Object value, ListNode prev, ListNode next) {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }
}
