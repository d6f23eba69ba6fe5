package com.meltevia.wenote;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The application under Robolectric (robolectric.properties). Robolectric keeps static state
 * between tests while it gives each test a new application and new files, so the process-wide
 * singletons that hold the old application's databases and WorkManager are dropped first.
 */
public class TestWeNoteApplication extends WeNoteApplication {
    private static final String[] SINGLETONS = {
            "com.meltevia.wenote.repository.WeNoteRoomDatabase",
            "com.meltevia.wenote.repository.LocalBackupRoomDatabase",
            "com.meltevia.wenote.repository.DatabaseRegistry",
            "com.meltevia.wenote.repository.NamedBackupDatabaseRegistry",
    };

    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        // The backup folder lies under each test's own external storage.
        clearStatic(com.meltevia.wenote.backup.BackupUtils.class, "backupRoot");
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.isEnumConstant()) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.getType() == Class.forName(name) && !Modifier.isFinal(field.getModifiers())) {
                        field.set(null, null);
                    }
                }
                if (Class.forName(name).isEnum()) {
                    for (Object constant : Class.forName(name).getEnumConstants()) {
                        for (Field field : Class.forName(name).getDeclaredFields()) {
                            if (!Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                                field.setAccessible(true);
                                ((Map<?, ?>) field.get(constant)).clear();
                            }
                        }
                    }
                }
            } catch (ReflectiveOperationException ignored) {
                // Not in this build.
            }
        }
        super.onCreate();
    }

    private static void clearStatic(Class<?> type, String fieldName) {
        try {
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
