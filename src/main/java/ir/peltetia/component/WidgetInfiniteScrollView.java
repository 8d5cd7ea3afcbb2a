package ir.peltetia.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when it has been scrolled to the bottom of its child.
 */
public class WidgetInfiniteScrollView extends ScrollView {

	public interface Listener {
		void onEndResult();

		void onBottomReached(WidgetInfiniteScrollView scrollView);
	}

	private Listener mListener = null;

	public WidgetInfiniteScrollView(Context context) {
		super(context);
	}

	public WidgetInfiniteScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidgetInfiniteScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** A null listener stops the bottom reports. */
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View child = getChildAt(getChildCount() - 1);
		if (mListener != null && child != null && child.getBottom() - (getHeight() + getScrollY()) <= 0)
			mListener.onBottomReached(this);
	}
}
