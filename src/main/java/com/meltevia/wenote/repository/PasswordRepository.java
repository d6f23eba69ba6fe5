/*
 * Singleton access point for the stored password. Saving and the full wipe run as tasks on the
 * DatabaseSync executor, off the caller's thread. getPassword returns the DAO's LiveData directly
 * for observation.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.model.Password;

public enum PasswordRepository {
    INSTANCE;

    public void savePassword(final Password password) {
        DatabaseSync.getExecutor().execute(() -> {
            WeNoteRoomDatabase database = WeNoteRoomDatabase.getInstance();
            PasswordDao passwordDao = database.passwordDao();
            // Only a password with id 1 may be stored. The check runs inside the task, before the
            // insert.
            AppUtils.requireTrue(password.getId() == 1L);
            passwordDao.insert(password);
        });
    }

    public LiveData<Password> getPassword() {
        return WeNoteRoomDatabase.getInstance().passwordDao().observeAll();
    }

    public void deleteAllData() {
        DatabaseSync.getExecutor().execute(() -> {
            // The password delete and emptyTrash share one transaction, so they commit together.
            WeNoteRoomDatabase.getInstance().runInTransaction(() -> {
                WeNoteRoomDatabase.getInstance().passwordDao().deleteAll();
                WeNoteRoomDatabase.getInstance().noteDao().emptyTrash();
            });
        });
    }
}
