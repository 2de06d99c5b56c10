package com.melsatec.terimeri.fullbas;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This subclass dynamically adjusts number of columns of the grid as the width of the parent view changes.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Mirrors the last value passed to setSpanCount.
	 */
	protected int spanCount;

	/**
	 * The count given to the constructor, the starting point for each recomputation.
	 */
	protected final int defaultSpanCount;

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCnt) {
		super(context, spanCnt);
		defaultSpanCount = spanCnt;
	}

	/**
	 * Returns spanCount unchanged while detached or not yet measured. In the unmeasured case, a
	 * listener recomputes the count after layout.
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {

			return spanCount;

		} else if (recyclerView.getWidth() == 0) {
			/*
			 * The recycler view's size is going to be available, if it has been laid out.
			 */
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

			return spanCount;

		} else {
			Context context = recyclerView.getContext();

			if (DisplayUtils.isLargeScreen(context)) {
				/*
				 * On these devices the number of columns follows the width of the recycler view.
				 */
				int recyclerWidth = recyclerView.getWidth();

				int screenWidth = DisplayUtils.getScreenWidth(context);

				// Target column width for the given span count.
				int width = screenWidth / spanCount;
				/*
				 * Compute grid size for various spanCount values between the default and maxCount (default+8):
				 */
				int difference = Integer.MAX_VALUE;
				int newSpanCount = spanCount;

				int oldDifference = Integer.MAX_VALUE;

				// Tries spanCount to spanCount + 8 columns and picks the count whose column width
				// is closest to the screen width divided by spanCount. For example, with screen
				// 800, view 1600 and span 2, the target is 400. The column widths are 800, 533,
				// 400 and 320, so it picks 4.
				for (int i = 0; i < 9; i++) {
					int newSize = recyclerWidth / (spanCount + i);

					int newDifference = Math.abs(newSize - width);

					// Stops at the first count whose difference grows, because the differences
					// fall and then rise as columns are added.
					if (newDifference < difference) {
						difference = newDifference;

						newSpanCount = spanCount + i;

					} else if (newDifference > oldDifference) {
						/*
						 * Return the best count found until this point.
						 */
						return newSpanCount;
					}

					oldDifference = newDifference;
				}

				return newSpanCount;

			} else {
				/*
				 * On smaller devices this value will be used as if it came set by the application.
				 */
				return spanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		// Held weakly so the manager does not keep a detached view alive.
		recyclerViewRef = new WeakReference<>(view);

		/*
		 * Get the right span count.
		 */
		int rightSpanCount = computeSpanCount(defaultSpanCount);

		setSpanCount(rightSpanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);

		// Keeps the field in step with the count the superclass uses.
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView view) {
			recyclerView = view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first, so each registration recomputes only once.
			// removeOnGlobalLayoutListener exists only from JELLY_BEAN on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
		}
	}
}
