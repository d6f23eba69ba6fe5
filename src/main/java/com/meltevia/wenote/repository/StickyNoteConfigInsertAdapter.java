/*
 * Inserts or replaces a sticky_note_config row from a StickyNoteConfig; bind writes its seven
 * fields in the column order of createQuery.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.StickyNoteConfig;

class StickyNoteConfigInsertAdapter extends EntityInsertionAdapter<StickyNoteConfig> {
  final StickyNoteConfigDaoImpl configDao;

  StickyNoteConfigInsertAdapter(final StickyNoteConfigDaoImpl configDao, final RoomDatabase __db) {
    super(__db);
    this.configDao = configDao;
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final StickyNoteConfig entity) {
    // Bound as is; nullif in the statement turns an id of 0 into NULL.
    statement.bindLong(1, entity.getId());
    statement.bindLong(2, entity.getAppWidgetId());
    statement.bindLong(3, entity.getPlainNoteId());
    // The three show flags are stored as 1 for true and 0 for false.
    final int _tmp;
    _tmp = entity.isShowTitleBar() ? 1 : 0;
    statement.bindLong(4, _tmp);
    final int _tmp_1;
    _tmp_1 = entity.isShowControlButton() ? 1 : 0;
    statement.bindLong(5, _tmp_1);
    final int _tmp_2;
    _tmp_2 = entity.isShowAttachments() ? 1 : 0;
    statement.bindLong(6, _tmp_2);
    statement.bindLong(7, entity.getAlpha());
  }

  @Override
  public String createQuery() {
    // OR REPLACE overwrites a row whose primary or unique key conflicts with the new one instead
    // of failing the insert.
    return "INSERT OR REPLACE INTO `sticky_note_config`(`id`,`app_widget_id`,`plain_note_id`,`show_title_bar`,`show_control_button`,`show_attachments`,`alpha`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
  }
}
