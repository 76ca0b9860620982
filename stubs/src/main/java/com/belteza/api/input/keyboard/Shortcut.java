/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.input.keyboard;

import java.awt.event.KeyEvent;

/** A key with its modifiers. */
public class Shortcut {

    private final ShortcutKeyCode key;
    private final boolean ctrl, shift, alt;

    public Shortcut(String id, String name, ShortcutKeyCode key, boolean ctrl, boolean shift, boolean alt) {
        this.key = key;
        this.ctrl = ctrl;
        this.shift = shift;
        this.alt = alt;
    }

    /**
     * The key with exactly these modifiers, taken as it is let go: a dialog the key opens gets no
     * typed letter.
     */
    public boolean isEvent(KeyEvent e) {
        return e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == key.keyCode && e.isControlDown() == ctrl
                && e.isShiftDown() == shift && e.isAltDown() == alt;
    }
}
