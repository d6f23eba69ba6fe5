package com.meltevia.wenote.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Host without a screen of its own for DrawingLauncherFragment, started by the quick-add widget.
 */
public class DrawingLauncherFragmentActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the retained fragment is found under its tag and not added again.
        if (fragmentManager.findFragmentByTag("LAUNCHER_FRAGMENT") == null) {
            fragmentManager.beginTransaction()
                    .add(DrawingLauncherFragment.newInstance(getIntent().getExtras()), "LAUNCHER_FRAGMENT")
                    .commit();
        }
    }

}
