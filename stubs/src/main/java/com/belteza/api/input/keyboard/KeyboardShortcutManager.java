/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.input.keyboard;

/** The stand-in keeps the shortcuts as the tools define them. */
public class KeyboardShortcutManager {

    private static final KeyboardShortcutManager INSTANCE = new KeyboardShortcutManager();

    public static KeyboardShortcutManager getInstance() {
        return INSTANCE;
    }

    public Shortcut syncShortcut(Shortcut shortcut) {
        return shortcut;
    }
}
