/*
 * Stand-in for Matisse's picker screen (com.zhihu.matisse.ui.MatisseActivity), which can't be had
 * here. A grid of the device's images from MediaStore; tapping toggles a pick (numbered when
 * countable), Apply returns the picked uris under EXTRA_RESULT_SELECTION.
 */
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zhihu.matisse.SelectionSpec;

import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends AppCompatActivity {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    private static final int SPAN_COUNT = 3;

    private final List<Uri> images = new ArrayList<>();
    private final ArrayList<Uri> selected = new ArrayList<>();
    private SelectionSpec spec;
    private Button applyButton;
    private GridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spec = SelectionSpec.getInstance();
        // A themeId of 0 leaves the activity's own theme, where Matisse falls back to its default
        // Zhihu theme.
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            ArrayList<Uri> restored = savedInstanceState.getParcelableArrayList(EXTRA_RESULT_SELECTION);
            if (restored != null) {
                selected.addAll(restored);
            }
        }
        loadImages();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        GridView gridView = new GridView(this);
        gridView.setNumColumns(SPAN_COUNT);
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> toggle(images.get(position)));
        root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        applyButton = new Button(this);
        applyButton.setOnClickListener(v -> apply());
        root.addView(applyButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        updateApplyButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_RESULT_SELECTION, selected);
    }

    /**
     * All of the device's images are listed regardless of spec.mimeTypes and with no albums, where
     * Matisse shows only the chosen MIME types, grouped into albums.
     */
    private void loadImages() {
        String[] projection = {MediaStore.Images.Media._ID};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
    }

    private void toggle(Uri uri) {
        if (selected.contains(uri)) {
            selected.remove(uri);
        } else if (selected.size() < spec.maxSelectable) {
            selected.add(uri);
        }
        adapter.notifyDataSetChanged();
        updateApplyButton();
    }

    private void updateApplyButton() {
        applyButton.setText(getString(android.R.string.ok) + (selected.isEmpty() ? "" : " (" + selected.size() + ")"));
        applyButton.setEnabled(!selected.isEmpty());
    }

    private void apply() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, new ArrayList<>(selected));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private final class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int size = metrics.widthPixels / SPAN_COUNT;
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(MatisseActivity.this);
                cell.setLayoutParams(new GridView.LayoutParams(size, size));
                ImageView imageView = new ImageView(MatisseActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(imageView, new FrameLayout.LayoutParams(size, size));
                TextView check = new TextView(MatisseActivity.this);
                check.setTextColor(Color.WHITE);
                check.setBackgroundColor(0xff1e8ae8);
                check.setGravity(Gravity.CENTER);
                int badge = size / 4;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badge, badge, Gravity.TOP | Gravity.END);
                cell.addView(check, lp);
            }
            Uri uri = images.get(position);
            ImageView imageView = (ImageView) cell.getChildAt(0);
            TextView check = (TextView) cell.getChildAt(1);
            if (spec.imageEngine != null) {
                spec.imageEngine.loadThumbnail(MatisseActivity.this, (int) (size * spec.thumbnailScale), null, imageView, uri);
            }
            int index = selected.indexOf(uri);
            check.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            check.setText(spec.countable && index >= 0 ? Integer.toString(index + 1) : "\u2713");
            return cell;
        }
    }
}
