/*
 * Maps background colors to text colors, icons and a light/dark verdict, resolves theme styles,
 * text sizes and sort options from the stored options, and offers small view helpers for
 * animation, scrolling, tinting and highlighting. Color decisions look in the fixed tables of
 * ColorTables first and fall back to a contrast comparison through pickHigherContrast;
 * isLightColor then drives the icon, line-color and background getters near the end. Theme, text
 * size, sort and status values come from WeNoteOptions, except that getThemeStyleFor reads shared
 * preferences when WeNoteApplication.instance() is null. The only static state is the two nested
 * holder classes, each filled once when first touched; ColorTables resolves its colors through
 * WeNoteApplication.instance(), so the application must exist before its first use.
 */
package com.meltevia.wenote.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.GsonBuilder;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.DefaultValues;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;

/**
 * Holds only static members; no instance is needed and none of its methods keep per-call state
 * outside the nested holders.
 */
public class ThemeHelper {

  /**
   * Lazy holder: its fields and static block run the first time any member is read, which is the
   * first isLightColor, getPrimaryTextColor or getSecondaryTextColor call, not when the outer
   * class loads.
   */
  private static class ColorTables {
    /**
     * Keyed by resolved ARGB ints rather than resource ids, so a lookup needs the exact color
     * value a note or tab uses.
     */
    private static final SparseIntArray primaryTextByNoteColor = new SparseIntArray();
    /**
     * Built from the same keys as primaryTextByNoteColor, so the two tables always pick the same
     * light or dark family for a key.
     */
    private static final SparseIntArray secondaryTextByNoteColor = new SparseIntArray();
    /**
     * Holds the note and card colors but none of the tab colors, so isLightColor judges tab colors
     * by contrast even though both text tables list them.
     */
    private static final SparseBooleanArray lightByNoteColor = new SparseBooleanArray();

    /**
     * These four resolved colors are both table values and the fallback pair that the contrast
     * path chooses between.
     */
    private static final int primaryTextLight = getColor(R.color.primaryTextColorLight);
    private static final int primaryTextDark = getColor(R.color.primaryTextColorDark);
    private static final int secondaryTextLight = getColor(R.color.secondaryTextColorLight);
    private static final int secondaryTextDark = getColor(R.color.secondaryTextColorDark);

    static {
      // SparseIntArray.append falls back to a normal put when a key is not larger than the last
      // one, so if two resources resolve to the same int, the entry written later wins.
      primaryTextByNoteColor.append(getColor(R.color.whiteNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.redNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.orangeNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.yellowNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.darkBlueNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.blueNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.tealNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.greenNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.purpleNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.pinkNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.brownNoteColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.greyNoteColorLight), primaryTextLight);

      // Scheme colors split: the white and yellow scheme entries get the light-text family, the
      // other ten get the dark-text family, mirrored in the secondary and light tables below.
      primaryTextByNoteColor.append(getColor(R.color.whiteNoteSchemeColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.redNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.orangeNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.yellowNoteSchemeColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.darkBlueNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.blueNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.tealNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.greenNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.purpleNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.pinkNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.brownNoteSchemeColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.greyNoteSchemeColorLight), primaryTextDark);

      // The dark white note color and the dark selected-card color take dark-text values, while
      // the light selected-card color takes light-text values.
      primaryTextByNoteColor.append(getColor(R.color.whiteNoteColorDark), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.cardSelectedColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.cardSelectedColorDark), primaryTextDark);

      // Only the yellow tab color takes the light-text family; every other tab color, including
      // both grey tab colors, takes the dark-text family.
      primaryTextByNoteColor.append(getColor(R.color.blueTabColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.greenTabColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.redTabColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.orangeTabColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.purpleTabColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.yellowTabColorLight), primaryTextLight);
      primaryTextByNoteColor.append(getColor(R.color.cyanTabColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.greyTabColorLight), primaryTextDark);
      primaryTextByNoteColor.append(getColor(R.color.greyTabColorDark), primaryTextDark);

      // Same keys and same light/dark split as the primary table, with secondary colors as values.
      secondaryTextByNoteColor.append(getColor(R.color.whiteNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.redNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.orangeNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.yellowNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.darkBlueNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.blueNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.tealNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.greenNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.purpleNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.pinkNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.brownNoteColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.greyNoteColorLight), secondaryTextLight);

      secondaryTextByNoteColor.append(getColor(R.color.whiteNoteSchemeColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.redNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.orangeNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.yellowNoteSchemeColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.darkBlueNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.blueNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.tealNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.greenNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.purpleNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.pinkNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.brownNoteSchemeColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.greyNoteSchemeColorLight), secondaryTextDark);

      secondaryTextByNoteColor.append(getColor(R.color.whiteNoteColorDark), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.cardSelectedColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.cardSelectedColorDark), secondaryTextDark);

      secondaryTextByNoteColor.append(getColor(R.color.blueTabColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.greenTabColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.redTabColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.orangeTabColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.purpleTabColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.yellowTabColorLight), secondaryTextLight);
      secondaryTextByNoteColor.append(getColor(R.color.cyanTabColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.greyTabColorLight), secondaryTextDark);
      secondaryTextByNoteColor.append(getColor(R.color.greyTabColorDark), secondaryTextDark);

      // True here means the background counts as light, which isLightColor returns without any
      // contrast check.
      lightByNoteColor.append(getColor(R.color.whiteNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.redNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.orangeNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.yellowNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.darkBlueNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.blueNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.tealNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.greenNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.purpleNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.pinkNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.brownNoteColorLight), true);
      lightByNoteColor.append(getColor(R.color.greyNoteColorLight), true);

      lightByNoteColor.append(getColor(R.color.whiteNoteSchemeColorLight), true);
      lightByNoteColor.append(getColor(R.color.redNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.orangeNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.yellowNoteSchemeColorLight), true);
      lightByNoteColor.append(getColor(R.color.darkBlueNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.blueNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.tealNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.greenNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.purpleNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.pinkNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.brownNoteSchemeColorLight), false);
      lightByNoteColor.append(getColor(R.color.greyNoteSchemeColorLight), false);

      lightByNoteColor.append(getColor(R.color.whiteNoteColorDark), false);
      lightByNoteColor.append(getColor(R.color.cardSelectedColorLight), true);
      lightByNoteColor.append(getColor(R.color.cardSelectedColorDark), false);
    }
  }

  /**
   * Each array is returned as-is by getSortOptions, so callers share one instance and the listed
   * order is the order they receive.
   */
  private static class SortInfoDefaults {
    /**
     * Notes and archive list the same five options but are separate arrays, so changing one leaves
     * the other alone.
     */
    private static final SortInfo[] notesSortOptions = new SortInfo[]{
        SortInfo.ModifiedTime,
        SortInfo.CreatedTime,
        SortInfo.Alphabet,
        SortInfo.Color,
        SortInfo.Reminder,
    };

    private static final SortInfo[] archiveSortOptions = new SortInfo[]{
        SortInfo.ModifiedTime,
        SortInfo.CreatedTime,
        SortInfo.Alphabet,
        SortInfo.Color,
        SortInfo.Reminder,
    };

    /**
     * Trash starts with TrashedTime and has no Reminder option, four entries in all.
     */
    private static final SortInfo[] trashSortOptions = new SortInfo[]{
        SortInfo.TrashedTime,
        SortInfo.CreatedTime,
        SortInfo.Alphabet,
        SortInfo.Color,
    };

    /**
     * Backup lists all six options, adding TrashedTime after Reminder.
     */
    private static final SortInfo[] backupSortOptions = new SortInfo[]{
        SortInfo.ModifiedTime,
        SortInfo.CreatedTime,
        SortInfo.Alphabet,
        SortInfo.Color,
        SortInfo.Reminder,
        SortInfo.TrashedTime,
    };
  }

  // Returns a darker shade of the given color.
  public static int darkenColor(int color) {
    // Works in HSV so only the value channel changes; hue and saturation stay.
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    // Scales value by 0.8, e.g. 0.5 becomes 0.4; black stays black.
    hsv[2] *= 0.8f;
    // The single-argument HSVToColor gives an opaque result, so any alpha in the input is dropped.
    return Color.HSVToColor(hsv);
  }

  // Returns a brighter shade of the given color.
  public static int brightenColor(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    // Scales value by 1.2 and caps it at 1.0, e.g. 0.5 becomes 0.6 and 0.9 becomes 1.0 rather than
    // 1.08.
    hsv[2] = Math.min(1.0f, hsv[2] * 1.2f);
    return Color.HSVToColor(hsv);
  }

  public static int getColor(int colorId) {
    // Resolves against the application instance, so it needs that instance to be set; ColorTables
    // depends on this during its static setup.
    return ContextCompat.getColor(WeNoteApplication.instance(), colorId);
  }

  public static Focused createEmptyFocus() {
    // Passes 0 for both arguments.
    return Focused.newInstance(0, 0);
  }

  public static Focused createFocusAtEnd(String text) {
    // A null text counts as length 0, so it yields the same values as createEmptyFocus; "abc"
    // passes 3 and 3.
    int length = text == null ? 0 : text.length();
    return Focused.newInstance(length, length);
  }

  // Runs the runnable right away when on the main thread, otherwise posts it to the main thread.
  public static void runOnMainThread(final Runnable runnable) {
    // Compares loopers to tell which thread is running; on the main thread the runnable finishes
    // before this method returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      // Off the main thread the call returns at once and the runnable runs later, so the caller
      // cannot rely on its effects right after this line.
      new Handler(Looper.getMainLooper()).post(
          () -> runnable.run());
    }
  }

  // Creates a drawable tinted with one color for the pressed and selected states and another
  // color for the default state.
  @SuppressWarnings("deprecation")
  public static StateListDrawable createTintedStateDrawable(
      Resources res, int drawableId, int idleColor, int activeColor) {
    // Returned drawable picks its image by the view's state, so the same icon shows both colors
    // without extra code in the caller.
    StateListDrawable coloredStateDrawable = new StateListDrawable();
    // The resource must be a bitmap, or the cast throws ClassCastException; mutate gives each copy
    // its own state so the two color filters do not bleed into each other or into other users of
    // the resource.
    BitmapDrawable idleDrawable = (BitmapDrawable) res.getDrawable(drawableId).mutate();
    BitmapDrawable activeDrawable = (BitmapDrawable) res.getDrawable(drawableId).mutate();
    // SRC_ATOP paints the color only where the bitmap already has pixels, so the icon keeps its
    // shape and transparency while taking the new color.
    idleDrawable.setColorFilter(idleColor, PorterDuff.Mode.SRC_ATOP);
    activeDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
    // Below Lollipop the filtered drawables are drawn into fresh ARGB_8888 bitmaps, so the tint is
    // stored in the pixels and the new BitmapDrawables carry no filter.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      // createBitmap needs a positive width and height, so the drawable must have intrinsic
      // dimensions.
      Bitmap newIdleBitmap =
          android.graphics.Bitmap.createBitmap(idleDrawable.getIntrinsicWidth(),
              idleDrawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
      Canvas idleCanvas = new Canvas(newIdleBitmap);
      idleDrawable.setBounds(0, 0, idleDrawable.getIntrinsicWidth(),
          idleDrawable.getIntrinsicHeight());
      idleDrawable.draw(idleCanvas);
      Bitmap newActiveBitmap =
          android.graphics.Bitmap.createBitmap(activeDrawable.getIntrinsicWidth(),
              activeDrawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
      Canvas idleActive = new Canvas(newActiveBitmap);
      activeDrawable.setBounds(0, 0, activeDrawable.getIntrinsicWidth(),
          activeDrawable.getIntrinsicHeight());
      activeDrawable.draw(idleActive);
      idleDrawable = new BitmapDrawable(res, newIdleBitmap);
      activeDrawable = new BitmapDrawable(res, newActiveBitmap);
    }

    // A StateListDrawable uses the first entry that matches, so the pressed and selected entries
    // must come before the empty catch-all; put first, the empty set would match every state.
    coloredStateDrawable.addState(new int[]{android.R.attr.state_pressed}, activeDrawable);
    coloredStateDrawable.addState(new int[]{android.R.attr.state_selected}, activeDrawable);
    coloredStateDrawable.addState(new int[]{}, idleDrawable);
    return coloredStateDrawable;
  }

  // Creates a {@code ColorStateList} with one color for the pressed state and one for the rest.
  public static ColorStateList createColorStateList(
      Resources res, int idleColorId, int pressedColorId) {
    // The parameter values go straight into the list as color ints, not resolved as resource ids;
    // the pressed entry comes first because the first matching state set wins and the empty set
    // matches everything.
    return new ColorStateList(
        new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{},
        },
        new int[]{
            pressedColorId,
            idleColorId,
        });
  }

  // Highlights the note's searched keyword in the given Editable.
  public static void highlightSearchKeyword(Editable editable, final Note note) {
    // The keyword and highlight color come from the note's plain note, not from the editable text.
    PlainNote plainNote = note.getPlainNote();
    String keyword = plainNote.getSearchedKeyword();
    // Nothing happens when the keyword or the text is blank or when the editable cannot hold
    // spans, so existing highlights stay in place in those cases.
    if (!AppUtils.isBlank(keyword) && !AppUtils.isBlank(editable.toString())
        && (editable instanceof Spannable)) {
      // Clear the previous highlight before adding the new one.
      AppUtils.clearHighlights(editable);
      AppUtils.highlightKeyword(editable, keyword, plainNote.getHighlightColor());
    }
  }

  // Gets the view of the given type starting with the given {@code view}.
  @SuppressWarnings("unchecked")
  public static <T extends View> T findViewOfType(View view, Class<? extends View> viewType) {
    // Checks the start view before its children, so a match at the top wins over any match inside
    // it.
    if (viewType.isInstance(view)) {
      return (T) view;
    }

    // A leaf view that does not match ends this branch of the search.
    if (!(view instanceof ViewGroup)) {
      return null;
    }

    ViewGroup viewGroup = (ViewGroup) view;
    int childrenCount = viewGroup.getChildCount();
    // Depth-first, in child order: the first match found in an earlier child's subtree is returned
    // before later children are looked at.
    for (int i = 0; i < childrenCount; i++) {
      View child = findViewOfType(viewGroup.getChildAt(i), viewType);
      if (child != null) {
        return (T) child;
      }
    }

    // Null means no view in the tree matches; the unchecked cast means a wrong T at the call site
    // fails there with ClassCastException.
    return null;
  }

  // Scrolls the list to the given position. A linear list is only scrolled when the position lies
  // outside its first/last position range.
  public static void scrollToPositionIfNeeded(RecyclerView recyclerView, int position) {
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    // GridLayoutManager extends LinearLayoutManager, so grids also take this branch.
    if (layoutManager instanceof LinearLayoutManager) {
      LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
      int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
      int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
      // When nothing is visible both positions are RecyclerView.NO_POSITION (-1), so any position
      // of 0 or more scrolls; with items 3 to 8 visible, position 5 does nothing and position 10
      // scrolls.
      if (position < firstPosition || position > lastPosition) {
        // Offset 0 puts the item's top at the list's top edge.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
      }
    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
      ((StaggeredGridLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
    } else {
      // Only linear (and grid) and staggered layout managers are handled; any other one reaches
      // this check.
      AppUtils.requireTrue(false);
    }
  }

  // Sets the fill color of shape, gradient and color drawables. Other drawables are left as is.
  public static void setDrawableColor(Drawable drawable, int color) {
    // The first matching type is used; the color is set on the drawable passed in, so callers
    // sharing that drawable all see the change.
    if (drawable instanceof ShapeDrawable) {
      ((ShapeDrawable) drawable).getPaint().setColor(color);
    } else if (drawable instanceof GradientDrawable) {
      ((GradientDrawable) drawable).setColor(color);
    } else if (drawable instanceof ColorDrawable) {
      ((ColorDrawable) drawable).setColor(color);
    }
  }

  public static void expandView(final View view, final Animator.AnimatorListener listener) {
    // Clearing first stops an earlier fade so it does not fight the new one.
    view.clearAnimation();
    // The view must be visible before measuring and animating, otherwise it would take no space
    // while its height grows.
    view.setVisibility(View.VISIBLE);
    // The parent must be a View and already laid out, since its width fixes the exact width;
    // height may grow up to 1024 px, e.g. content needing 300 px measures to 300 and one needing
    // 2000 px is held to 1024.
    view.measure(
        View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(),
            View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.AT_MOST));
    // Height animates from 0 up to this measured height.
    int toHeight = view.getMeasuredHeight();
    ValueAnimator valueAnimator = createHeightAnimator(view, 0, toHeight);
    valueAnimator.addListener(new ExpandAnimatorListener(listener, view, toHeight));
    // The fade uses the height animator's duration so both end together; fill-after keeps the
    // fully shown alpha once it ends.
    Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
    animation.setDuration(valueAnimator.getDuration());
    animation.setFillAfter(true);
    // Both animations are started back to back so the height growth and the fade run in step.
    valueAnimator.start();
    view.startAnimation(animation);
  }

  // Animates the view's layout height between the given values.
  private static ValueAnimator createHeightAnimator(final View view, int fromHeight, int toHeight) {
    // Values are whole pixels; every frame writes one into the layout height.
    ValueAnimator valueAnimator = ValueAnimator.ofInt(fromHeight, toHeight);
    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    // Duration comes from the platform's short animation time, shared by expandView and
    // collapseView.
    valueAnimator.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
    valueAnimator.addUpdateListener(animation -> {
      int height = (Integer) animation.getAnimatedValue();
      // The view must already have layout params; setting them again asks the parent to lay it out
      // with the new height.
      ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      layoutParams.height = height;
      view.setLayoutParams(layoutParams);
    });
    return valueAnimator;
  }

  public static void collapseView(final View view, final Animator.AnimatorListener listener) {
    view.clearAnimation();
    // Starts from the current laid-out height, so a view that has not been laid out yet has height
    // 0 and nothing visible shrinks.
    ValueAnimator valueAnimator = createHeightAnimator(view, view.getHeight(), 0);
    // The caller's listener is attached directly, so it sees the start and end of the height
    // animation.
    valueAnimator.addListener(listener);
    Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_out);
    animation.setDuration(valueAnimator.getDuration());
    // Fill-after keeps the view transparent once the fade ends; its visibility is not changed
    // here, so the layout height of 0 is what hides it.
    animation.setFillAfter(true);
    valueAnimator.start();
    view.startAnimation(animation);
  }

  // Builds a strikethrough text colored with the secondary text color for the given color.
  public static SpannableStringBuilder buildStrikethroughText(String text, int editorColor) {
    // A null or blank text gives an empty builder with no spans.
    if (AppUtils.isBlank(text)) {
      return new SpannableStringBuilder();
    }
    int length = text.length();
    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(text);
    // Both spans cover the whole text with exclusive bounds, so text later typed at either edge
    // gets neither strikethrough nor the color.
    spannableBuilder.setSpan(new StrikethroughSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Uses the secondary table or, on a miss, the contrast fallback, which needs an opaque
    // editorColor.
    int secondaryTextColor = getSecondaryTextColor(editorColor);
    spannableBuilder.setSpan(new ForegroundColorSpan(secondaryTextColor), 0, length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannableBuilder;
  }

  public static boolean isUnsetBackground() {
    // True when the stored background color is -1.
    return isNoneValue(WeNoteOptions.getBackgroundColor());
  }

  public static boolean isNoneSet(int colorOrDrawableId) {
    // The value -1 is also the int of opaque white 0xFFFFFFFF, so an opaque white color passed
    // here reads as none; the same holds for isNoneValue and isNoColor.
    return -1 == colorOrDrawableId;
  }

  public static int getCurrentThemeStyle(ThemeType themeType) {
    // Reads the theme from WeNoteOptions, so it needs the application state that backs the
    // options.
    return resolveThemeStyle(themeType, WeNoteOptions.INSTANCE.getTheme());
  }

  public static int getThemeStyleFor(ThemeType themeType, Context context) {
    // Lets callers get a style before the application instance exists, using the context only to
    // open default shared preferences.
    if (WeNoteApplication.instance() == null) {
      // Read theme directly from SharedPreference.
      return resolveThemeStyle(themeType, readThemeFromPrefs(
          PreferenceManager.getDefaultSharedPreferences(context)));
    } else {
      // The application is initialized, so read the theme from the options.
      return resolveThemeStyle(themeType, WeNoteOptions.INSTANCE.getTheme());
    }
  }

  public static int resolveThemeStyle(ThemeType themeType, Theme theme) {
    // Each of the five theme types maps all thirteen listed themes to its own style family; any
    // other theme value falls to the Brown style of that type, and a null theme throws
    // NullPointerException at the switch.
    if (themeType == ThemeType.Main) {
      switch (theme) {
        case Brown:
          return R.style.Theme_WeNote_Brown;
        case Black:
          return R.style.Theme_WeNote_Black;
        case Pink:
          return R.style.Theme_WeNote_Pink;
        case PinkBlack:
          return R.style.Theme_WeNote_Pink_Black;
        case Dark:
          return R.style.Theme_WeNote_Dark;
        case White:
          return R.style.Theme_WeNote_White;
        case Purple:
          return R.style.Theme_WeNote_Purple;
        case PurpleBlack:
          return R.style.Theme_WeNote_Purple_Black;
        case Yellow:
          return R.style.Theme_WeNote_Yellow;
        case YellowBlack:
          return R.style.Theme_WeNote_Yellow_Black;
        case Red:
          return R.style.Theme_WeNote_Red;
        case Blue:
          return R.style.Theme_WeNote_Blue;
        case Green:
          return R.style.Theme_WeNote_Green;
        default:
          return R.style.Theme_WeNote_Brown;
      }
    }

    if (themeType == ThemeType.TransparentStatusBar) {
      switch (theme) {
        case Brown:
          return R.style.Theme_WeNote_Brown_TransparentStatusBar;
        case Black:
          return R.style.Theme_WeNote_Black_TransparentStatusBar;
        case Pink:
          return R.style.Theme_WeNote_Pink_TransparentStatusBar;
        case PinkBlack:
          return R.style.Theme_WeNote_Pink_Black_TransparentStatusBar;
        case Dark:
          return R.style.Theme_WeNote_Dark_TransparentStatusBar;
        case White:
          return R.style.Theme_WeNote_White_TransparentStatusBar;
        case Purple:
          return R.style.Theme_WeNote_Purple_TransparentStatusBar;
        case PurpleBlack:
          return R.style.Theme_WeNote_Purple_Black_TransparentStatusBar;
        case Yellow:
          return R.style.Theme_WeNote_Yellow_TransparentStatusBar;
        case YellowBlack:
          return R.style.Theme_WeNote_Yellow_Black_TransparentStatusBar;
        case Red:
          return R.style.Theme_WeNote_Red_TransparentStatusBar;
        case Blue:
          return R.style.Theme_WeNote_Blue_TransparentStatusBar;
        case Green:
          return R.style.Theme_WeNote_Green_TransparentStatusBar;
        default:
          return R.style.Theme_WeNote_Brown_TransparentStatusBar;
      }
    }

    if (themeType == ThemeType.Preference) {
      switch (theme) {
        case Brown:
          return R.style.Theme_WeNotePreference_Brown;
        case Black:
          return R.style.Theme_WeNotePreference_Black;
        case Pink:
          return R.style.Theme_WeNotePreference_Pink;
        case PinkBlack:
          return R.style.Theme_WeNotePreference_Pink_Black;
        case Dark:
          return R.style.Theme_WeNotePreference_Dark;
        case White:
          return R.style.Theme_WeNotePreference_White;
        case Purple:
          return R.style.Theme_WeNotePreference_Purple;
        case PurpleBlack:
          return R.style.Theme_WeNotePreference_Purple_Black;
        case Yellow:
          return R.style.Theme_WeNotePreference_Yellow;
        case YellowBlack:
          return R.style.Theme_WeNotePreference_Yellow_Black;
        case Red:
          return R.style.Theme_WeNotePreference_Red;
        case Blue:
          return R.style.Theme_WeNotePreference_Blue;
        case Green:
          return R.style.Theme_WeNotePreference_Green;
        default:
          return R.style.Theme_WeNotePreference_Brown;
      }
    }

    if (themeType == ThemeType.Search) {
      switch (theme) {
        case Brown:
          return R.style.Theme_WeNote_Brown_Search;
        case Black:
          return R.style.Theme_WeNote_Black_Search;
        case Pink:
          return R.style.Theme_WeNote_Pink_Search;
        case PinkBlack:
          return R.style.Theme_WeNote_Pink_Black_Search;
        case Dark:
          return R.style.Theme_WeNote_Dark_Search;
        case White:
          return R.style.Theme_WeNote_White_Search;
        case Purple:
          return R.style.Theme_WeNote_Purple_Search;
        case PurpleBlack:
          return R.style.Theme_WeNote_Purple_Black_Search;
        case Yellow:
          return R.style.Theme_WeNote_Yellow_Search;
        case YellowBlack:
          return R.style.Theme_WeNote_Yellow_Black_Search;
        case Red:
          return R.style.Theme_WeNote_Red_Search;
        case Blue:
          return R.style.Theme_WeNote_Blue_Search;
        case Green:
          return R.style.Theme_WeNote_Green_Search;
        default:
          return R.style.Theme_WeNote_Brown_Search;
      }
    }

    if (themeType == ThemeType.Matisse) {
      switch (theme) {
        case Brown:
          return R.style.Theme_WeNote_Brown_Matisse;
        case Black:
          return R.style.Theme_WeNote_Black_Matisse;
        case Pink:
          return R.style.Theme_WeNote_Pink_Matisse;
        case PinkBlack:
          return R.style.Theme_WeNote_Pink_Black_Matisse;
        case Dark:
          return R.style.Theme_WeNote_Dark_Matisse;
        case White:
          return R.style.Theme_WeNote_White_Matisse;
        case Purple:
          return R.style.Theme_WeNote_Purple_Matisse;
        case PurpleBlack:
          return R.style.Theme_WeNote_Purple_Black_Matisse;
        case Yellow:
          return R.style.Theme_WeNote_Yellow_Matisse;
        case YellowBlack:
          return R.style.Theme_WeNote_Yellow_Black_Matisse;
        case Red:
          return R.style.Theme_WeNote_Red_Matisse;
        case Blue:
          return R.style.Theme_WeNote_Blue_Matisse;
        case Green:
          return R.style.Theme_WeNote_Green_Matisse;
        default:
          return R.style.Theme_WeNote_Brown_Matisse;
      }
    }

    // A theme type outside the five handled above yields -1, the same value isNoneSet treats as
    // unset.
    return -1;
  }

  private static Theme readThemeFromPrefs(SharedPreferences sharedPrefs) {
    // Reads the JSON stored under "THEME"; a missing key gives null, which the blank check below
    // sends to the default.
    String themeJson = sharedPrefs.getString("THEME", null);
    if (!AppUtils.isBlank(themeJson)) {
      // Malformed JSON is not caught here, so Gson's exception reaches the caller.
      Theme theme = new GsonBuilder().create().fromJson(themeJson, Theme.class);
      if (theme != null) {
        return theme;
      }
    }

    // Fall back to the default theme.
    return DefaultValues.DEFAULT_THEME;
  }

  // Maps the current theme's white note scheme color to its primary icon tint color; other colors
  // are returned unchanged.
  public static int getSchemeAdjustedColor(int color) {
    // Builds a fresh themed context on each call from the current Main style, so a theme change is
    // picked up on the next call.
    ContextThemeWrapper context = new ContextThemeWrapper(
        WeNoteApplication.instance(), getCurrentThemeStyle(ThemeType.Main));
    TypedValue colorAttr = new TypedValue();
    Resources.Theme theme = context.getTheme();

    theme.resolveAttribute(R.attr.whiteNoteSchemeColor, colorAttr, true);
    // Compares raw TypedValue data to the color int, so only an exact ARGB match is swapped, e.g.
    // the current theme's white scheme color becomes its primary icon tint while every other color
    // passes through.
    if (colorAttr.data == color) {
      // Reuses the same TypedValue, so its data now holds the tint color.
      theme.resolveAttribute(R.attr.primaryIconTintColor, colorAttr, true);
      color = colorAttr.data;
    }

    return color;
  }

  public static float getListTextSize() {
    // List text uses 12, 14, 16, 18 or 20 sp for the five sizes.
    return toTextSizeSp(WeNoteOptions.INSTANCE.getTextSize());
  }

  public static float getEditorTextSize() {
    TextSize textSize = WeNoteOptions.INSTANCE.getTextSize();
    // Editor text is one sp larger than list text at every size, e.g. Medium gives 17 against 16.
    switch (textSize) {
      case VerySmall:
        return 13;
      case Small:
        return 15;
      case Medium:
        return 17;
      case Large:
        return 19;
      case VeryLarge:
        return 21;
      default:
        // An unlisted size runs the check and returns 0.
        AppUtils.requireTrue(false);
        return 0;
    }
  }

  public static float getTitleTextSize() {
    TextSize textSize = WeNoteOptions.INSTANCE.getTextSize();
    // Title text is two sp larger than list text, e.g. Medium gives 18; a null size throws
    // NullPointerException at the switch.
    switch (textSize) {
      case VerySmall:
        return 14;
      case Small:
        return 16;
      case Medium:
        return 18;
      case Large:
        return 20;
      case VeryLarge:
        return 22;
      default:
        AppUtils.requireTrue(false);
        return 0;
    }
  }

  public static float getCaptionTextSize() {
    TextSize textSize = WeNoteOptions.INSTANCE.getTextSize();
    // Caption sizes match list sizes value for value.
    return toCaptionSizeSp(textSize);
  }

  public static int getStatusFlags() {
    boolean statusUnarchived = WeNoteOptions.isStatusUnarchived();
    boolean statusTrashed = WeNoteOptions.isStatusTrashed();

    int flags = 0;
    // Unarchived sets 3 and trashed sets 4, so both give 7, unarchived alone 3, trashed alone 4
    // and neither 0.
    flags |= statusUnarchived ? 3 : 0;
    flags |= statusTrashed ? 4 : 0;
    return flags;
  }

  public static boolean isNoneValue(int value) {
    return -1 == value;
  }

  public static boolean isNoColor(int color) {
    return -1 == color;
  }

  // Determines if the given color, serving as background, is light. Colors in
  // {@code ColorTables#lightByNoteColor} have a fixed answer; other colors are judged by contrast.
  public static boolean isLightColor(int backgroundColor) {
    // indexOfKey decides membership first, so a table entry of false is returned as false instead
    // of being mistaken for a missing key.
    if (ColorTables.lightByNoteColor.indexOfKey(backgroundColor) >= 0) {
      // The default of true is never used, since the key is known to be present.
      return ColorTables.lightByNoteColor.get(backgroundColor, true);
    }

    // Light if black contrasts better with it than white.
    return -16777216 == pickHigherContrast(-16777216, -1, backgroundColor);
  }

  public static boolean isFullAlpha(int alpha) {
    // The alpha must lie in 0..255; anything outside fails the check before the comparison.
    AppUtils.requireTrue(alpha >= 0 && alpha <= 0xFF);
    return 0xFF == alpha;
  }

  // Returns whether the given color is opaque.
  public static boolean isOpaque(int color) {
    // Color.alpha takes the top byte, e.g. 0x80FFFFFF gives 0x80 and is not opaque.
    return isFullAlpha(Color.alpha(color));
  }

  // Picks the text color in <code>ColorTables.primaryTextByNoteColor</code> or estimate the text
  // color when the color doesn't have a pre-determined text color.
  public static int getPrimaryTextColor(int backgroundColor) {
    int adjustedColor = backgroundColor;
    // The background color is the default, so a value different from it means a table hit; a table
    // entry whose text color equalled its key would be treated as a miss and go to the contrast
    // path.
    int color = ColorTables.primaryTextByNoteColor.get(backgroundColor, adjustedColor);
    // If the destination color is in the table, returns it.
    if (color != adjustedColor) {
      return color;
    }

    // Otherwise estimates the color.
    int primaryLightColor = ColorTables.primaryTextLight;
    int primaryDarkColor = ColorTables.primaryTextDark;
    // The contrast path needs an opaque backgroundColor; a tie returns the dark color because only
    // a strictly higher first contrast wins.
    return pickHigherContrast(primaryLightColor, primaryDarkColor, backgroundColor);
  }

  // Picks the text color in <code>ColorTables.secondaryTextByNoteColor</code> or estimate the text
  // color when the color is not in the table.
  public static int getSecondaryTextColor(int backgroundColor) {
    int adjustedColor = backgroundColor;
    // Same hit test as getPrimaryTextColor: the background doubles as the miss marker.
    int color = ColorTables.secondaryTextByNoteColor.get(backgroundColor, adjustedColor);
    // If the destination color is in the table, returns it.
    if (color != adjustedColor) {
      return color;
    }

    int secondaryLightColor = ColorTables.secondaryTextLight;
    int secondaryDarkColor = ColorTables.secondaryTextDark;
    // Same contrast fallback as primary text, between the two secondary colors; ties go to the
    // dark one.
    return pickHigherContrast(secondaryLightColor, secondaryDarkColor, backgroundColor);
  }

  // Returns the current sort info of the given fragment type.
  public static SortInfo getCurrentSortInfo(FragmentType fragmentType) {
    // Each fragment type reads its own stored sort choice; a type outside these four hits the
    // check and returns null.
    if (fragmentType == FragmentType.Notes) {
      return WeNoteOptions.INSTANCE.getNotesSortInfo();
    } else if (fragmentType == FragmentType.Archive) {
      return WeNoteOptions.INSTANCE.getArchiveSortInfo();
    } else if (fragmentType == FragmentType.Trash) {
      return WeNoteOptions.INSTANCE.getTrashSortInfo();
    } else if (fragmentType == FragmentType.Backup) {
      return WeNoteOptions.INSTANCE.getBackupSortInfo();
    }

    AppUtils.requireTrue(false);
    return null;
  }

  /**
   * Returns the shared arrays themselves, so writing into the result changes what later callers
   * get; an unknown type returns null after the check.
   */
  public static SortInfo[] getSortOptions(FragmentType type) {
    if (type == FragmentType.Notes) {
      return SortInfoDefaults.notesSortOptions;
    } else if (type == FragmentType.Archive) {
      return SortInfoDefaults.archiveSortOptions;
    } else if (type == FragmentType.Trash) {
      return SortInfoDefaults.trashSortOptions;
    } else if (type == FragmentType.Backup) {
      return SortInfoDefaults.backupSortOptions;
    }
    AppUtils.requireTrue(false);
    return null;
  }

  /**
   * Falls out of the switch only for an unlisted size, which then runs the check and returns 0.
   */
  public static float toTextSizeSp(TextSize sizeInIndex) {
    switch (sizeInIndex) {
      case VerySmall:
        return 12;
      case Small:
        return 14;
      case Medium:
        return 16;
      case Large:
        return 18;
      case VeryLarge:
        return 20;
    }

    AppUtils.requireTrue(false);
    return 0;
  }

  /**
   * Same mapping as toTextSizeSp, kept as a separate method for caption text.
   */
  public static float toCaptionSizeSp(TextSize sizeInIndex) {
    switch (sizeInIndex) {
      case VerySmall:
        return 12;
      case Small:
        return 14;
      case Medium:
        return 16;
      case Large:
        return 18;
      case VeryLarge:
        return 20;
    }

    AppUtils.requireTrue(false);
    return 0;
  }

  // Picks whichever of the two colors has the higher contrast against the background color.
  public static int pickHigherContrast(int compareColor1, int compareColor2, int backgroundColor) {
    // ColorUtils.calculateContrast requires its second argument, the background, to be opaque,
    // while a translucent candidate is blended over it first.
    double contrastColor1 = ColorUtils.calculateContrast(compareColor1, backgroundColor);
    double contrastColor2 = ColorUtils.calculateContrast(compareColor2, backgroundColor);
    // Ties go to compareColor2, since only a strictly greater contrast picks the first color.
    return contrastColor1 > contrastColor2 ? compareColor1 : compareColor2;
  }

  // Like pickHigherContrast, but passes the background color as the first contrast argument.
  public static int pickHigherContrastPair(int fgColor1, int fgColor2, int backgroundColor) {
    // Here each candidate sits in the position calculateContrast requires to be opaque, so
    // fgColor1 and fgColor2 must be opaque; ties again go to the second color.
    double contrastColor1 = ColorUtils.calculateContrast(backgroundColor, fgColor1);
    double contrastColor2 = ColorUtils.calculateContrast(backgroundColor, fgColor2);
    return contrastColor1 > contrastColor2 ? fgColor1 : fgColor2;
  }

  public static int getGreyIconColor(int backgroundColor) {
    // Light backgrounds get the light-variant grey and dark backgrounds the dark variant, decided
    // by the table or contrast in isLightColor.
    if (isLightColor(backgroundColor)) {
      return getColor(R.color.greyIconColorLight);
    } else {
      return getColor(R.color.greyIconColorDark);
    }
  }

  public static int getNoteLineColor(int backgroundColor) {
    // Follows the same light/dark rule as getGreyIconColor.
    if (isLightColor(backgroundColor)) {
      return getColor(R.color.noteLineColorLight);
    } else {
      return getColor(R.color.noteLineColorDark);
    }
  }

  public static boolean isDarkTheme() {
    // Only Theme.Dark counts; Black, PinkBlack, PurpleBlack and YellowBlack give false here.
    return Theme.Dark == WeNoteOptions.INSTANCE.getTheme();
  }

  public static int getCheckboxIcon(int backgroundColor) {
    // Light backgrounds get the black outline icon and dark ones the white one, the pattern every
    // icon getter below follows.
    if (isLightColor(backgroundColor)) {
      return R.drawable.ic_check_box_outline_blank_black_24dp;
    } else {
      return R.drawable.ic_checkbox_blank_outline_white_24dp;
    }
  }

  /**
   * Icon getters
   **/
  public static int getMicIcon(int backgroundColor) {
    // Black mic icon on light backgrounds, white on dark.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_mic_black_18;
    } else {
      return R.drawable.baseline_mic_white_18;
    }
  }

  public static int getAttachIcon(int backgroundColor) {
    // Black attach icon on light backgrounds, white on dark.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_attach_file_black_18;
    } else {
      return R.drawable.baseline_attach_file_white_18;
    }
  }

  public static int getSmallLockIcon(int backgroundColor) {
    // Black 18 lock icon on light backgrounds, white on dark; getLockIcon gives the 24 versions.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_lock_black_18;
    } else {
      return R.drawable.baseline_lock_white_18;
    }
  }

  public static int getSmallLockAlphaIcon(int backgroundColor) {
    // Picks the light-named alpha lock icon for light backgrounds and the dark-named one
    // otherwise.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_lock_alpha_light_18;
    } else {
      return R.drawable.baseline_lock_alpha_dark_18;
    }
  }

  public static int getCloseIcon(int backgroundColor) {
    // Black close icon on light backgrounds, white on dark.
    if (isLightColor(backgroundColor)) {
      return R.drawable.ic_close_black_24dp;
    } else {
      return R.drawable.ic_close_white_24dp;
    }
  }

  public static int getAlarmAlphaIcon(int backgroundColor) {
    // Light-named alpha alarm icon for light backgrounds, dark-named one otherwise.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_alarm_alpha_light_18;
    } else {
      return R.drawable.baseline_alarm_alpha_dark_18;
    }
  }

  public static int getPlayIcon(int backgroundColor) {
    // Black play icon on light backgrounds, white on dark.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_play_circle_outline_black_24;
    } else {
      return R.drawable.baseline_play_circle_outline_white_24;
    }
  }

  public static int getLockIcon(int backgroundColor) {
    // Black 24 lock icon on light backgrounds, white on dark.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_lock_black_24;
    } else {
      return R.drawable.baseline_lock_white_24;
    }
  }

  public static int getAlarmIcon(int backgroundColor) {
    // Black 18 alarm icon on light backgrounds, white on dark.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_alarm_black_18;
    } else {
      return R.drawable.baseline_alarm_white_18;
    }
  }

  public static int getDragHandleIcon(int backgroundColor) {
    // Black drag handle on light backgrounds, white on dark.
    if (isLightColor(backgroundColor)) {
      return R.drawable.baseline_drag_handle_black_24;
    } else {
      return R.drawable.baseline_drag_handle_white_24;
    }
  }

  public static int getStickyButtonSelector(int backgroundColor) {
    // A light background gets the selector named dark and a dark background the one named light,
    // the reverse naming of the other getters.
    if (isLightColor(backgroundColor)) {
        return R.drawable.sticky_note_widget_button_selector_dark;
    } else {
        return R.drawable.sticky_note_widget_button_selector_light;
    }
  }

  //Return the background resource id for recording items based on the background color lightness.
  public static int getRecordingBackground(int fragmentBackgroundColor) {
    // Takes the fragment's background color, not a note color, and follows the same light/dark
    // test.
    if (isLightColor(fragmentBackgroundColor)) {
      return R.drawable.background_for_recording_light;
    } else {
      return R.drawable.background_for_recording_dark;
    }
  }

  public static int getRepeatAlphaIcon(int backgroundColor) {
    // Light-named alpha repeat icon for light backgrounds, dark-named one otherwise.
    if (isLightColor(backgroundColor)) {
        return R.drawable.baseline_repeat_alpha_light_18;
    } else {
      return R.drawable.baseline_repeat_alpha_dark_18;
    }
  }
}
