/*
 * Callback a target fragment implements to learn that the user confirmed the secret unlock.
 */
package com.meltevia.wenote.password;

public interface SecretUnlockListener {
    void onSecretUnlockConfirmed();
}
