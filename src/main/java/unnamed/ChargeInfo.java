/*
 * Holds one charge record (two free-item texts, two fee texts, two integer amounts and a reminder
 * text) and renders it as labelled text lines for display.
 */
package unnamed;

public final class ChargeInfo {
    public String freeCount;
    public String freeContent;
    public String feeCount;
    public String feeContent;
    int otherFee;
    public int amountDue;
    public String reminder;

    /**
     * Writes one fixed label and value per line, in field order. The reminder line ends with a
     * blank line, so records joined together stay apart. A string field set to null afterwards
     * prints as "null".
     */
    public final String toString() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(new StringBuffer("S\u1ed1 mi\u1ec5n ph\u00ed:").append(this.freeCount).append("\n").toString());
        buffer.append(new StringBuffer("N\u1ed9i dung mi\u1ec5n ph\u00ed:").append(this.freeContent).append("\n").toString());
        buffer.append(new StringBuffer("S\u1ed1 thu ph\u00ed:").append(this.feeCount).append("\n").toString());
        buffer.append(new StringBuffer("N\u1ed9i dung thu ph\u00ed:").append(this.feeContent).append("\n").toString());
        buffer.append(new StringBuffer("Thu ph\u00ed kh\u00e1c:").append(this.otherFee).append("\n").toString());
        buffer.append(new StringBuffer("Ph\u00ed ph\u1ea3i tr\u1ea3:").append(this.amountDue).append("\n").toString());
        buffer.append(new StringBuffer("Thu ph\u00ed nh\u1eafc:").append(this.reminder).append("\n\n").toString());
        return buffer.toString();
    }

    /**
     * The five string fields start empty, so a fresh record never prints null; the two int fields
     * default to zero.
     */
    public ChargeInfo() {
        this.freeContent = this.feeCount = this.feeContent = this.reminder = "";
        this.freeCount = "";
    }
}
