/*
 * Keeps a database name and hands out the observable password of the database that
 * DatabaseRegistry gives for that name.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.Password;

public class PasswordLiveDataSource {

    private final String name;

    private PasswordLiveDataSource(String name) {
        this.name = name;
    }

    public static PasswordLiveDataSource create(String name) {
        return new PasswordLiveDataSource(name);
    }

    public LiveData<Password> getPasswordLiveData() {
        // The registry is asked on every call, not once at construction, so each call returns a
        // new LiveData.
        return DatabaseRegistry.INSTANCE
            .getDatabase(this.name).passwordDao().observeAll();
    }

}
