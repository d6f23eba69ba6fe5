/*
 * Declares access to the stored password: read the current one, observe it as LiveData, insert one
 * and delete all.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.Password;

public abstract class PasswordDao {

    public abstract Password getCurrent();

    public abstract LiveData<Password> observeAll();

    public abstract long insert(Password password);

    public abstract void deleteAll();

    /**
     * Same as getCurrent.
     */
    public Password getPassword() {
        return getCurrent();
    }
}
