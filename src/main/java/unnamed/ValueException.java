/*
 * Carries an arbitrary value as a runtime exception; getMessage returns the value's toString, or
 * "nil" when the value is null.
 */
package unnamed;

public final class ValueException extends RuntimeException {
    public Object value;
    private static final long serialVersionUID = 1L;

    public final String getMessage() {
        return this.value == null ? "nil" : this.value.toString();
    }

    private ValueException(Object obj) {
        this.value = obj;
    }
}
