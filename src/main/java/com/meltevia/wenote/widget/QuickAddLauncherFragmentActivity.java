/*
 * Hosts the quick-add dialog in the Main theme, passing it the label from the launching intent.
 */
package com.meltevia.wenote.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

public class QuickAddLauncherFragmentActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so the dialog is inflated with it.
    setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
    super.onCreate(savedInstanceState);

    FragmentManager fragmentManager = getSupportFragmentManager();
    QuickAddDialogFragment quickAddDialogFragment =
        (QuickAddDialogFragment) fragmentManager.findFragmentByTag("QUICK_ADD_DIALOG_FRAGMENT");
    // On recreation the fragment manager restores the dialog under its tag, so a new one is made
    // only when none exists.
    if (quickAddDialogFragment == null) {
      String label = getIntent().getStringExtra("INTENT_EXTRA_LABEL");

      quickAddDialogFragment = QuickAddDialogFragment.newInstance(label);
      quickAddDialogFragment.show(fragmentManager, "QUICK_ADD_DIALOG_FRAGMENT");
    }
  }
}
