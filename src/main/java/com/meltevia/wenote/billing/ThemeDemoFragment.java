/*
 * One pager page that displays a single drawable. The resource id travels in the fragment
 * arguments, so it is still there when the fragment is recreated.
 */
package com.meltevia.wenote.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;

public class ThemeDemoFragment extends Fragment {

    public static ThemeDemoFragment newInstance(int imageResourceId) {
        ThemeDemoFragment fragment = new ThemeDemoFragment();
        Bundle bundle = new Bundle();
        // This key must match the one read in onCreateView.
        bundle.putInt("INTENT_EXTRA_IMAGE_RESOURCE_ID", imageResourceId);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int imageResourceId = getArguments().getInt("INTENT_EXTRA_IMAGE_RESOURCE_ID");
        // This relies on arguments set by newInstance; a fragment built another way has none to
        // read.
        View view = inflater.inflate(R.layout.theme_demo_fragment,
                container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        imageView.setImageResource(imageResourceId);
        return view;
    }
}
