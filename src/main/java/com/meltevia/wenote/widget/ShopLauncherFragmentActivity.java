/*
 * Shows the shop dialog for the Shop passed in the intent, and once told the dialog was dismissed,
 * refreshes the note-list widgets and closes.
 */
package com.meltevia.wenote.widget;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

public class ShopLauncherFragmentActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

  private Shop shop;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
    super.onCreate(savedInstanceState);

    shop = getIntent().getParcelableExtra("INTENT_EXTRA_SHOP");

    // Shown only on first creation; a recreated activity relies on the fragment manager to bring
    // back what was already shown.
    if (savedInstanceState == null) {
      ShopUtils.showShopDialog(getSupportFragmentManager(), shop);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    AppWidgetUtils.updateNoteListWidgets();

    finish();
  }
}
