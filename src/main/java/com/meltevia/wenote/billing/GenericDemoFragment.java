/*
 * Shows a single demo page: newInstance stores one image resource id in the arguments bundle, and
 * onCreateView reads it back and sets it on the image view of the inflated layout.
 */
package com.meltevia.wenote.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;

public class GenericDemoFragment extends Fragment  {

    public static GenericDemoFragment newInstance(int imageResourceId) {
        GenericDemoFragment fragment = new GenericDemoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("INTENT_EXTRA_IMAGE_RESOURCE_ID", imageResourceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Bundle.getInt returns 0 when the key is absent, which is not a valid resource to
        // display.
        int imageResourceId = args.getInt("INTENT_EXTRA_IMAGE_RESOURCE_ID");

        // Create view from layout
        View view = inflater.inflate(R.layout.generic_demo_fragment, container, false);

        ImageView imageView = view.findViewById(R.id.image_view);
        imageView.setImageResource(imageResourceId);

        return view;
    }
}
