/*
 * Runs a touch button whose look comes from an animation and whose hit box comes from that
 * animation's frame-0 events at time 0. updateState reads the pointer and triggers, moves state
 * among 0 to 3 (4 comes only from setActive and freezes it), then sets the sprite frame for that
 * state. armed holds the state across a pointer release until the sprite finishes or wraps.
 */
package unnamed;

public final class Button {
    private int posX;
    private int posY;
    private int state;
    private int[] triggers;
    /**
     * Set by every sprite update, cleared when the sprite is done or wraps.
     */
    private boolean armed;
    private boolean repeat;
    private int transform;
    private SettingsUtil sprite;
    private int[] bounds = new int[4];
    private static final int[] stateFrames = {0, 1, 0, 2, 3};
    /**
     * Frames for non-repeat buttons; states 1 to 3 share frame 1.
     */
    private static final int[] stateFrameMap = {0, 1, 1, 1, 2};
    private static IntStack scratchBuffer = new IntStack();

    /**
     * Returns the live array: position-offset x and y, width, height.
     */
    public final int[] getBounds() {
        return bounds;
    }

    private void updateSprite() {
        if (repeat) {
            if (sprite.frame != stateFrames[state]) sprite.setFrame(stateFrames[state]);
        } else {
            if (sprite.frame != stateFrameMap[state]) sprite.setFrame(stateFrameMap[state]);
        }
        armed = true;
    }

    /**
     * bounds[0..1] always hold the local offset plus the position, so the old position is removed
     * first.
     */
    public final void setPosition(int x, int y) {
        bounds[0] -= posX;
        bounds[1] -= posY;
        posX = x;
        posY = y;
        bounds[0] += posX;
        bounds[1] += posY;
    }

    public final void draw() {
        RenderQueue.addAnimationFrame(Animation.loadAnimation(sprite.animationName), sprite.frame, -1, sprite.time, posX, posY, transform, sprite.overrides);
        sprite.play();
    }

    /**
     * With pointerState 0 and not armed, state 1 becomes 3 and others 0. With a pointer, state 0
     * becomes 1 (repeat) or 3 on an exact hit; other states become 1 on an enlarged hit, else 2.
     */
    public final int updateState() {
        int pointer = KeyInput.pointerState();
        if (sprite.isDone() || sprite.wrapped == 1) armed = false;
        if (state == 4) return state;
        
        if (pointer == 0) {
            if (!armed) state = state == 1 ? 3 : 0;
        } else {
            if (state == 0) state = hitTest(false) ? (repeat ? 1 : 3) : state;
            else state = hitTest(true) ? 1 : 2;
        }

        if (triggers != null && state == 0) {
            for (int t = 0; t < triggers.length; t++) {
                if (ColorUtil.matches(triggers[t])) {
                    state = repeat ? 3 : 1;
                }
            }
        }

        updateSprite();
        return state;
    }

    /**
     * Edges are exclusive; enlarged mode adds half the size per side: bounds {10, 20, 40, 16}
     * accept x 11..49, y 21..35 exactly, or x -9..69, y 13..43 enlarged.
     */
    private boolean hitTest(boolean expanded) {
        int marginX = expanded ? bounds[2] / 2 : 0;
        int marginY = expanded ? bounds[3] / 2 : 0;
        int pointerX = KeyInput.pointerX();
        int pointerY = KeyInput.pointerY();

        if (pointerX > bounds[0] - marginX && pointerX < (bounds[0] + bounds[2] + marginX) && 
            pointerY > bounds[1] - marginY && pointerY < (bounds[1] + bounds[3] + marginY)) {
            return true;
        }
        return false;
    }

    public Button(boolean repeat, int[] triggers, String name, int transform) {
        this.repeat = repeat;
        this.triggers = triggers;
        state = 0;
        sprite = new SettingsUtil(name, true);
        sprite.setFrame(0);

        // Calculate Hit Bounds
        scratchBuffer.size = 0;
        Animation.loadAnimation(sprite.animationName).collectFrameEvents(scratchBuffer, 0, 0);
        
        int k = 1;
        while (k < 5) {
            bounds[k - 1] = scratchBuffer.items[k];
            k++;
        }

        // Mirror bounds for the given transform
        int x = bounds[0];
        int y = bounds[1];
        // Case 2 falls through to 6, mirroring both axes: x 10, width 40 gives -50.
        switch (transform) {
            case 2: bounds[0] = -x - bounds[2];
            case 6: bounds[1] = -y - bounds[3]; break;
            case 4: bounds[0] = -x - bounds[2]; break;
        }

        setPosition(posX, posY);
        this.transform = transform;
    }

    public final void setActive(boolean active) {
        if (active) state = 0;
        else state = 4;
        updateSprite();
    }
}
