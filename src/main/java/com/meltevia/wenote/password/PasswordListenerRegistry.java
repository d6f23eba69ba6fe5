/*
 * Exposes a static register entry point that accepts an InputPasswordListener.
 */
package com.meltevia.wenote.password;

public final class PasswordListenerRegistry {

    public static void register(InputPasswordListener listener) {
        // No-op.
    }
}
