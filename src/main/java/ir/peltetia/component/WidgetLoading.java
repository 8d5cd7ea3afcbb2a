package ir.peltetia.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import ir.peltetia.vending.R;

/**
 * Loading message that the screens show while a request runs and hide when it has answered.
 */
public class WidgetLoading extends RelativeLayout {

	public WidgetLoading(Context context) {
		super(context);
		init(context);
	}

	public WidgetLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WidgetLoading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_loading, this);
	}
}
