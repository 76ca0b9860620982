/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.input.keyboard;

public class ShortcutKeyCode {

    final int keyCode;

    public ShortcutKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }
}
