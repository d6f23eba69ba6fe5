/*
 * Starts the headless RecordingLauncherFragment inside an activity with the Main theme, giving it
 * the launching intent's extras, such as the label, as arguments.
 */
package com.meltevia.wenote.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * 管理RecordingLauncherFragment的容器Activity
 */
public class RecordingLauncherFragmentActivity extends AppCompatActivity {

@Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
    super.onCreate(savedInstanceState);

    FragmentManager fragmentManager = getSupportFragmentManager();
    RecordingLauncherFragment recordingLauncherFragment =
        (RecordingLauncherFragment) fragmentManager.findFragmentByTag("RECORDING_LAUNCHER_FRAGMENT");
    // Added only when no fragment with this tag exists, so a restored activity keeps the instance
    // the fragment manager brought back instead of adding a second.
    if (recordingLauncherFragment == null) {
      recordingLauncherFragment =
          RecordingLauncherFragment.newInstance(getIntent().getExtras());

      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.add(recordingLauncherFragment, "RECORDING_LAUNCHER_FRAGMENT");
      ft.commit();
    }
  }

}
