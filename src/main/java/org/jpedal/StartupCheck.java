/*
 * Loaded by the Inspector before anything else (Class.forName runs its static initialiser); the
 * Inspector exits quietly when it cannot be loaded. It holds no checks of its own.
 */
package org.jpedal;

public final class StartupCheck {

    private StartupCheck() {
    }
}
