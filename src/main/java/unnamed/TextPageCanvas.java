/*
 * Shows a text page with two soft-key labels and scroll arrows, and steps through a series of SMS
 * sends listed in options. The constructor loads key codes and screen size from the /edition
 * resource, wraps the first page into lines and makes itself the current display, remembering the
 * screen shown before. Keys and touches become a command code. runCommand turns that code into
 * scrolling, the next page, the sends followed by a result page, or a return to the earlier
 * screen. paint draws the lines from scrollTop together with the labels and arrows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TextPageCanvas extends Canvas {
    private int width;
    private int height;
    /**
     * Width of one wide font character; margins, the label row and the touch zones are all
     * measured in it.
     */
    private int cellSize;
    private int lineHeight;
    private int keyLeft;
    private int keyRight;
    private int keyUp;
    private int keyDown;
    private Font font;
    /**
     * 0 is an intro page, 1 is a page whose left label sends, and 2 is a result or message page
     * with no next step.
     */
    int state;
    /**
     * Index of the first options row to send; it is 1 when row 0 is only an intro page.
     */
    int mode;
    int visibleLines;
    /**
     * Wrapped lines of the current page; scrollTop is the first line drawn.
     */
    Vector lines;
    String leftLabel;
    String rightLabel;
    int command;
    int scrollTop;
    boolean active;
    Session session;
    String[][] options;
    Displayable previous;
    boolean backOnly;
    /**
     * Number of sends the session reported as successful.
     */
    int smsSent;
    MIDlet midlet;
    boolean ready;

    public TextPageCanvas(MIDlet midlet, String[][] options) {
        super();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.state = 0;
        this.ready = true;
        this.lines = new Vector();
        this.midlet = midlet;
        this.active = true;
        // Nothing has set width or height before this point, so the configuration is always loaded
        // here.
        if (this.width == 0 && this.height == 0) {
            this.loadConfig();
        }

        String[] first;
        // options must hold at least one row. A single row whose number and text are null is only
        // a message: state 2 with the right label alone. Otherwise row 0's page is shown first. If
        // its number and text are null it is an intro, with state 0 and sending from row 1; if
        // not, sending starts at row 0 in state 1.
        if ((first = options[0])[0] == null && first[1] == null && options.length == 1) {
            this.state = 2;
            this.backOnly = true;
            this.wrapText(first[2]);
            this.rightLabel = "Quay lại";
        } else {
            this.wrapText(first[2]);
            if (first[0] == null && first[1] == null) {
                this.state = 0;
                this.mode = 1;
            } else {
                this.state = 1;
            }

            this.leftLabel = "Tiếp tục";
            this.rightLabel = "Hủy bỏ";
        }

        this.session = new Session();
        this.options = options;
        TextPageCanvas canvas = this;
        // Captured before setCurrent, so the right label can return to the screen shown before
        // this one.
        this.previous = Display.getDisplay(this.midlet).getCurrent();
        Display.getDisplay(canvas.midlet).setCurrent(canvas);
    }

    /**
     * Records a command (1 left, 2 right, 3 up, 4 down) and acts on it; key codes that match no
     * configured key leave command unchanged and do nothing.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == this.keyLeft) {
            this.command = 1;
        } else if (keyCode == this.keyRight) {
            this.command = 2;
        } else if (keyCode == this.keyUp) {
            this.command = 3;
        } else if (keyCode == this.keyDown) {
            this.command = 4;
        } else {
            return;
        }
        this.runCommand();
    }

    /**
     * Touches above the bottom three cells are ignored; the centre strip two cells wide maps to up
     * or down, the outer four cells to the right or left label, and acts as that key.
     */
    protected final void pointerPressed(int x, int y) {
        if (y < this.height - this.cellSize * 3) {
            return;
        }

        if (x > this.width / 2 - this.cellSize && x < this.width / 2 + this.cellSize) {
            if (y > this.height - this.cellSize * 3 / 2) {
                this.command = 4;
            } else {
                this.command = 3;
            }
        } else if (x > this.width - (this.cellSize << 2)) {
            this.command = 2;
        } else if (x < (this.cellSize << 2)) {
            this.command = 1;
        } else {
            return;
        }
        this.runCommand();
    }

    /**
     * Up and down scroll a line while their arrow shows. The left label goes on: a state 0 page
     * shows its next option, a state 1 page hands each option (number, text) to the session as an
     * SMS and shows the result. The right label makes the previous screen current again.
     */
    private void runCommand() {
        // Scrolling moves only while more lines lie in that direction, the same tests paint uses
        // to draw the arrows.
        if (this.command == 3 && this.scrollTop > 0) {
            --this.scrollTop;
        } else if (this.command == 4 && this.scrollTop + this.visibleLines < this.lines.size()) {
            ++this.scrollTop;
        } else if (this.command == 1 && this.leftLabel != null) {
            if (this.state == 0) {
                this.state = 1;
                this.wrapText(this.options[this.mode][2]);
            } else {
                // Every row from mode onward is sent, even after a failure. The run counts as
                // finished only if all succeed; for example, mode 1 with three rows needs two
                // successful sends.
                for (int i = this.mode; i < this.options.length; ++i) {
                    if (this.session.send(this.options[i][0], this.options[i][1])) {
                        ++this.smsSent;
                    }
                }
                this.showResult(this.smsSent == this.options.length - this.mode);
            }
        } else if (this.command == 2) {
            Display.getDisplay(this.midlet).setCurrent(this.previous);
        }
        // Repaints after every recognised command, even one that changed nothing.
        this.repaint();
    }

    /**
     * Splits text into lines no wider than the screen minus one cell on each side. A newline
     * always ends a line, and a space ends it once the line passes softLimit; such a newline or
     * space is dropped, while an overflowing character starts the next line. The last line is
     * always added, even when empty, and scrolling returns to the top.
     */
    final void wrapText(String text) {
        StringBuffer buffer = new StringBuffer();
        this.lines.removeAllElements();
        int maxWidth = this.width - (this.cellSize << 1);
        int lineWidth = 0;
        int pos = 0;
        // a space close to the right edge already ends the line
        int softLimit = maxWidth - this.font.stringWidth("nhung2");
        int length = text.length();

        while (pos < length) {
            char ch = text.charAt(pos++);
            int newWidth;
            if ((newWidth = lineWidth + this.font.charWidth(ch)) > maxWidth || ch == '\n' || ch == ' ' && newWidth > softLimit) {
                this.lines.addElement(buffer.toString());
                buffer.setLength(0);
                lineWidth = 0;
                if (ch == '\n' || ch == ' ') {
                    continue;
                }
            } else {
                lineWidth = newWidth;
            }

            buffer.append(ch);
        }

        this.lines.addElement(buffer.toString());
        this.scrollTop = 0;
    }

    /**
     * Reads the /edition resource: one int that is skipped, a record count, then records each made
     * of a short edition id and six shorts for the left, right, up and down key codes, width and
     * height. It uses the record whose id matches the edition application property. Any exception
     * is ignored, leaving every field not yet set at zero.
     */
    private void loadConfig() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/edition"));
            stream.readInt();
            int edition = Integer.parseInt(this.midlet.getAppProperty("edition"));
            int count = stream.readShort();

            // skip to the record of this edition
            for (int i = 0; i < count; ++i) {
                if (stream.readShort() == edition) {
                    break;
                }

                stream.skipBytes(12);
            }

            this.keyLeft = stream.readShort();
            this.keyRight = stream.readShort();
            this.keyUp = stream.readShort();
            this.keyDown = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readShort();
            // A zero width or height falls back to the Nokia original display size property, given
            // as "width,height", and then to the canvas's own size.
            if (this.width == 0 || this.height == 0) {
                String displaySize;
                if ((displaySize = this.midlet.getAppProperty("Nokia-MIDlet-Original-Display-Size")) != null) {
                    String[] parts = AppStorage.splitString(displaySize, ",");
                    this.width = Integer.parseInt(parts[0]);
                    this.height = Integer.parseInt(parts[1]);
                } else {
                    this.width = this.getWidth();
                    this.height = this.getHeight();
                }
            }

            // lineHeight is one and a half cells. visibleLines leaves four cells for margins and
            // the label row; for example, height 320 with 12-pixel cells gives (320-48)/18 = 15
            // lines.
            this.cellSize = this.font.charWidth('\u554a');
            this.lineHeight = this.cellSize + this.cellSize / 2;
            this.visibleLines = (this.height - (this.cellSize << 2)) / this.lineHeight;
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears to black, then draws up to visibleLines lines from scrollTop one cell in from the
     * edges, with the labels two cells above the bottom.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(15915914);
        int line = this.scrollTop;

        for (int row = 0; line < this.scrollTop + this.visibleLines && line < this.lines.size(); ++line) {
            graphics.drawString((String) this.lines.elementAt(line), this.cellSize, this.cellSize + row * this.lineHeight, Graphics.TOP | Graphics.LEFT);
            ++row;
        }

        if (this.leftLabel != null) {
            graphics.drawString(this.leftLabel, this.cellSize, this.height - (this.cellSize << 1), Graphics.TOP | Graphics.LEFT);
        }

        if (this.rightLabel != null) {
            graphics.drawString(this.rightLabel, this.width - this.cellSize, this.height - (this.cellSize << 1), Graphics.TOP | Graphics.RIGHT);
        }

        int arrowY = this.height - this.cellSize * 3 / 2;
        int centerX = this.width / 2;
        int half = this.cellSize / 2;
        if (this.scrollTop + this.visibleLines < this.lines.size()) {
            // Downward triangle just below arrowY, drawn while lines remain below, inside the
            // lower touch zone that scrolls down.
            graphics.drawLine(centerX, arrowY + half + 2, centerX + half, arrowY + 2);
            graphics.drawLine(centerX + half, arrowY + 2, centerX - half, arrowY + 2);
            graphics.drawLine(centerX - half, arrowY + 2, centerX, arrowY + half + 2);
        }

        if (this.scrollTop > 0) {
            graphics.drawLine(centerX, arrowY - half - 2, centerX - half, arrowY - 2);
            graphics.drawLine(centerX - half, arrowY - 2, centerX + half, arrowY - 2);
            graphics.drawLine(centerX + half, arrowY - 2, centerX, arrowY - half - 2);
        }

    }

    /**
     * Makes this a final page: state 2, no left label, right label only. If any send succeeded,
     * the message gives the count plus one of two notes chosen by finished; otherwise it is a
     * failure message.
     */
    final void showResult(boolean finished) {
        this.state = 2;
        this.backOnly = finished;
        String message;
        if (this.smsSent > 0) {
            message = new StringBuffer("Đã gửi thành công").append(this.smsSent).append("Tin nhắn SMS").toString();
            if (finished) {
                message = new StringBuffer(String.valueOf(message)).append("\n\n Thanh toán thành công").toString();
            } else {
                message = new StringBuffer(String.valueOf(message)).append("\n\n Thanh toán chưa hoàn thành \n tiến độ đã được lưu, bạn có thể thanh toán tiếp vào lần sau").toString();
            }
        } else {
            message = "Thanh toán thất bại";
        }

        this.wrapText(message);
        this.leftLabel = null;
        this.rightLabel = "Quay lại";
    }
}
