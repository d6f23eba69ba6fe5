/*
 * Declares the operations on stored note list configurations, each keyed by the widget id it
 * belongs to; synchronous reads and writes sit beside LiveData variants that follow changes.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.model.NoteListConfig;

import java.util.List;

public abstract class NoteListConfigDao {

    public abstract NoteListConfig getByWidgetId(int appWidgetId);

    public abstract LiveData<NoteListConfig> observeByWidgetId(int appWidgetId);

    public abstract long insert(NoteListConfig noteConfig);

    public abstract boolean hasConfigs();

    public abstract void deleteByWidgetId(int appWidgetId);

    public abstract LiveData<List<NoteListConfig>> observeAll();

    public abstract void updateSortInfo(long appWidgetId, SortInfo sortInfo);
}
