package com.meltevia.wenote.attachment;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a note's attachments as a collage: rows of up to three images, each row as wide as the
 * view, every image in a row of the same height and as wide as its aspect ratio asks. Used on note
 * cards and in the editor; populate renders the same collage into a widget row.
 */
public class CollageView extends ViewGroup {
    private static final int MAX_PER_ROW = 3;

    /**
     * Thumbnails by path and size, shared by every collage.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final List<Attachment> attachments = new ArrayList<>();
    private final int spacing;
    private CollageViewListener collageViewListener;

    public CollageView(Context context) {
        this(context, null);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setCollageViewListener(CollageViewListener collageViewListener) {
        this.collageViewListener = collageViewListener;
    }

    /**
     * A copy of the shown list.
     */
    public List<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments.clear();
        this.attachments.addAll(attachments);
        removeAllViews();
        for (int i = 0; i < this.attachments.size(); i++) {
            addView(createImageView(i));
        }
        requestLayout();
    }

    /**
     * Appends one attachment; one already shown (same name) is not added again.
     */
    public void addAttachment(Attachment attachment) {
        if (AttachmentFiles.containsAttachment(attachments, attachment)) {
            return;
        }
        attachments.add(attachment);
        addView(createImageView(attachments.size() - 1));
        requestLayout();
    }

    /**
     * Swaps the attachment at index for one of the same size; only that cell is reloaded.
     */
    public void replaceAttachment(int index, Attachment attachment) {
        attachments.set(index, attachment);
        ImageView imageView = (ImageView) getChildAt(index);
        imageView.setTag(null);
        requestLayout();
    }

    private ImageView createImageView(final int index) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(view -> {
            if (collageViewListener != null) {
                collageViewListener.onImageViewClicked(index);
            }
        });
        return imageView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a horizontal scroller the width is open: take the screen's.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
        int[][] cells = computeCells(attachments, width, spacing, width);
        int height = 0;
        for (int i = 0; i < cells.length; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cells[i][2], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cells[i][3], MeasureSpec.EXACTLY));
            height = Math.max(height, cells[i][1] + cells[i][3]);
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[][] cells = computeCells(attachments, r - l, spacing, r - l);
        for (int i = 0; i < cells.length; i++) {
            ImageView child = (ImageView) getChildAt(i);
            int[] cell = cells[i];
            child.layout(cell[0], cell[1], cell[0] + cell[2], cell[1] + cell[3]);
            String path = attachments.get(i).getPath();
            int size = Math.max(cell[2], cell[3]);
            String key = path + "#" + size;
            if (!key.equals(child.getTag()) && size > 0) {
                child.setTag(key);
                child.setImageBitmap(loadThumbnail(path, size));
            }
        }
    }

    /**
     * Rows of up to three; the first row takes the remainder, so 4 gives 1 + 3 and 5 gives
     * 2 + 3. Each cell is {left, top, width, height}. A row is never taller than maxRowHeight.
     */
    static int[][] computeCells(List<Attachment> attachments, int width, int spacing, int maxRowHeight) {
        int count = attachments.size();
        int[][] cells = new int[count][];
        int firstRow = count % MAX_PER_ROW == 0 ? Math.min(count, MAX_PER_ROW) : count % MAX_PER_ROW;
        int start = 0;
        int top = 0;
        int rowSize = firstRow;
        while (start < count) {
            float ratioSum = 0f;
            for (int i = start; i < start + rowSize; i++) {
                ratioSum += aspectRatio(attachments.get(i));
            }
            int available = Math.max(0, width - spacing * (rowSize - 1));
            int rowHeight = Math.min(maxRowHeight, Math.round(available / ratioSum));
            int left = 0;
            for (int i = start; i < start + rowSize; i++) {
                boolean last = i == start + rowSize - 1;
                int cellWidth = last ? width - left : Math.round(available * aspectRatio(attachments.get(i)) / ratioSum);
                cells[i] = new int[]{left, top, Math.max(0, cellWidth), rowHeight};
                left += cellWidth + spacing;
            }
            top += rowHeight + spacing;
            start += rowSize;
            rowSize = Math.min(MAX_PER_ROW, count - start);
        }
        return cells;
    }

    private static float aspectRatio(Attachment attachment) {
        if (attachment.getWidth() <= 0 || attachment.getHeight() <= 0) {
            return 1f;
        }
        return (float) attachment.getWidth() / attachment.getHeight();
    }

    /**
     * The image at path decoded to at least size pixels on its longer side where it has them;
     * null if it can't be decoded.
     */
    static Bitmap loadThumbnail(String path, int size) {
        String key = path + "#" + size;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Fills the widget's horizontal LinearLayout viewId inside rowView with one collage row of the
     * first three attachments. Bitmaps are cut to their cell size, since a widget can't size its
     * image views; the width comes from the widget's options.
     */
    public static void populate(Context context, AppWidgetManager appWidgetManager, RemoteViews rowView,
                                int appWidgetId, int viewId, List<Attachment> attachments) {
        rowView.removeAllViews(viewId);
        float density = context.getResources().getDisplayMetrics().density;
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int widthDp = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        if (widthDp <= 0) {
            widthDp = 250;
        }
        // Widget bitmaps travel through a binder: keep them small.
        int width = Math.min(480, Math.round(widthDp * density));
        int spacing = Math.round(2 * density);
        List<Attachment> shown = attachments.subList(0, Math.min(MAX_PER_ROW, attachments.size()));
        int[][] cells = computeCells(shown, width, spacing, width / 2);

        for (int i = 0; i < cells.length; i++) {
            int[] cell = cells[i];
            RemoteViews image = new RemoteViews(context.getPackageName(), R.layout.collage_widget_image);
            Bitmap bitmap = cropToCell(loadThumbnail(shown.get(i).getPath(), Math.max(cell[2], cell[3])), cell[2], cell[3]);
            if (bitmap != null) {
                image.setImageViewBitmap(R.id.collage_image_view, bitmap);
            }
            rowView.addView(viewId, image);
        }
    }

    private static Bitmap cropToCell(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    /**
     * Fills a preview LinearLayout (the sticky note style dialog) with two sample cells.
     */
    public static void setup(LinearLayout linearLayout) {
        linearLayout.removeAllViews();
        Context context = linearLayout.getContext();
        int height = Math.round(48 * context.getResources().getDisplayMetrics().density);
        int spacing = Math.round(2 * context.getResources().getDisplayMetrics().density);
        int[] samples = {R.drawable.collage_sample_1, R.drawable.collage_sample_2};
        for (int i = 0; i < samples.length; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(samples[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1f);
            if (i > 0) {
                params.leftMargin = spacing;
            }
            linearLayout.addView(imageView, params);
        }
    }
}
