/*
 * Callback that receives the request code and note after a correct password, or notice of
 * cancellation.
 */
package com.meltevia.wenote.password;

import com.meltevia.wenote.model.Note;

public interface InputPasswordListener {
    void onPasswordResult(int requestCode, Note note);
    void onPasswordCancelled();
}
