/*
 * Pages through a note's attachments full screen, reading the list from the intent on first launch
 * and from saved state after that, together with the current page and whether anything was
 * removed. The pager's adapter reads the activity's own attachments list, so a removal edits that
 * list in place, then notifies the adapter and refreshes the dot indicator. Pager and indicator
 * keep each other in step: swiping selects a dot and tapping a dot moves the pager. The changed
 * list only goes back to the caller in finish, and only after at least one removal.
 */
package com.meltevia.wenote.attachment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Attachment;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

/**
 * Full-screen viewer of a note's attachments, one per page, opened at INTENT_EXTRA_INDEX. Unless
 * INTENT_EXTRA_READONLY, the shown attachment can be removed; the list is then returned with
 * RESULT_OK under INTENT_EXTRA_ATTACHMENTS.
 */
public class ScreenSlidePagerActivity extends AppCompatActivity {
    /**
     * Saved-state key for the modified flag, so a removal made before a rotation still returns a
     * result when the viewer closes.
     */
    private static final String MODIFIED_KEY = "MODIFIED_KEY";

    /**
     * Never null once onCreate has run; the adapter reads it directly and removals shrink it in
     * place.
     */
    private ArrayList<Attachment> attachments;
    private boolean readOnly;
    /**
     * Set by the first removal and never cleared; finish uses it to decide whether to set a
     * result.
     */
    private boolean modified;

    private ViewPager viewPager;
    private PageIndicatorView pageIndicatorView;
    private final ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_slide_pager_activity);

        Intent intent = getIntent();
        readOnly = intent.getBooleanExtra("INTENT_EXTRA_READONLY", false);
        int index;
        // Saved state is preferred over the intent, so removals made before a configuration change
        // are not undone by rereading the original extras.
        if (savedInstanceState == null) {
            attachments = intent.getParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS");
            index = intent.getIntExtra("INTENT_EXTRA_INDEX", 0);
        } else {
            attachments = savedInstanceState.getParcelableArrayList("INTENT_EXTRA_ATTACHMENTS");
            index = savedInstanceState.getInt("INTENT_EXTRA_INDEX", 0);
            modified = savedInstanceState.getBoolean(MODIFIED_KEY);
        }
        // A missing extra becomes an empty list: the pager then shows no pages and the indicator
        // is hidden.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        viewPager = findViewById(R.id.view_pager);
        pageIndicatorView = findViewById(R.id.page_indicator_view);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndicatorView.setSelection(position);
            }
        });
        pageIndicatorView.setClickListener(position -> viewPager.setCurrentItem(position));
        // The count must be set before a dot is selected below.
        updateIndicator();

        // An index out of range, say 5 with three attachments, leaves the pager on the first page;
        // false skips the scroll animation.
        if (index >= 0 && index < attachments.size()) {
            viewPager.setCurrentItem(index, false);
            pageIndicatorView.setSelection(index);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("INTENT_EXTRA_ATTACHMENTS", attachments);
        // The page now shown is saved, not the index from the intent, so recreation reopens the
        // page being viewed.
        outState.putInt("INTENT_EXTRA_INDEX", viewPager.getCurrentItem());
        outState.putBoolean(MODIFIED_KEY, modified);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.screen_slide_pager_menu, menu);
        // Hiding the item is not the only guard; removeCurrentAttachment checks readOnly again.
        menu.findItem(R.id.action_delete).setVisible(!readOnly);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_delete) {
            removeCurrentAttachment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removing the last one closes the viewer.
     */
    private void removeCurrentAttachment() {
        if (readOnly || attachments.isEmpty()) {
            return;
        }
        int position = viewPager.getCurrentItem();
        // The list must shrink before notifyDataSetChanged, because getCount reads its size.
        attachments.remove(position);
        modified = true;
        adapter.notifyDataSetChanged();
        updateIndicator();
        // Removing the last attachment still returns a result, since modified is already true: the
        // caller gets an empty list.
        if (attachments.isEmpty()) {
            finish();
            return;
        }
        // Keeps the same position, which now holds the next attachment, unless the last page was
        // removed. With three pages, removing position 2 leaves two and selects min(2, 1) = 1;
        // removing position 0 selects 0.
        int selection = Math.min(position, attachments.size() - 1);
        viewPager.setCurrentItem(selection, false);
        pageIndicatorView.setSelection(selection);
    }

    private void updateIndicator() {
        pageIndicatorView.setCount(attachments.size());
        // One page needs no dots.
        pageIndicatorView.setVisibility(attachments.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void finish() {
        if (modified) {
            Intent data = new Intent();
            // A copy of the list goes into the result, not the field itself.
            data.putParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS", new ArrayList<Parcelable>(attachments));
            setResult(Activity.RESULT_OK, data);
        }
        super.finish();
    }

    /**
     * Each page is a new ImageView, and that view also serves as the page's key object.
     */
    private final class ScreenSlidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Holds because instantiateItem returns the view it added as the key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The screen's longer side is the target size, so loadThumbnail decodes at least that
            // many pixels on the image's longer side where the image has them. It shares the
            // collage thumbnail cache under the key path#size.
            int size = Math.max(metrics.widthPixels, metrics.heightPixels);
            Attachment attachment = attachments.get(position);
            imageView.setTag(attachment.getPath());
            // An image that can't be decoded gives null, which leaves the page blank.
            imageView.setImageBitmap(CollageView.loadThumbnail(attachment.getPath(), size));
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Pages are rebuilt after a removal.
         */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate all live pages, so positions after a removed one show the right attachment.
            return POSITION_NONE;
        }
    }
}
