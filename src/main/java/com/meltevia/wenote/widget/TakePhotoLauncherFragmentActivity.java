package com.meltevia.wenote.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Host without a screen of its own for TakePhotoLauncherFragment, started by the quick-add widget.
 */
public class TakePhotoLauncherFragmentActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the retained fragment is found under its tag and not added again.
        if (fragmentManager.findFragmentByTag("LAUNCHER_FRAGMENT") == null) {
            fragmentManager.beginTransaction()
                    .add(TakePhotoLauncherFragment.newInstance(getIntent().getExtras()), "LAUNCHER_FRAGMENT")
                    .commit();
        }
    }

}
