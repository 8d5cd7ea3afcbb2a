package ir.peltetia.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that can be sized to show every row at once.
 */
public class WidgetInfiniteListView extends ListView {
  public WidgetInfiniteListView(Context context, AttributeSet attrs, int defStyle) {
    
    super(context, attrs, defStyle);
  }

  public WidgetInfiniteListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WidgetInfiniteListView(Context context) {
    super(context);
  }
  
  /**
   * Sums each row's measured height plus the dividers between rows: 3 rows of 60 px with 2 px
   * dividers give 180 + 2*2 = 184, and no rows give 0. Uses getWidth(), which is 0 before the list
   * is laid out.
   */
  public void calculateHeight(){
  	ListAdapter listAdapter = getAdapter(); 
  	if (listAdapter == null) {
  		return; 
  	}
  	int totalHeight = 0; 
  	int desiredWidth = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
  	for (int i = 0; i < listAdapter.getCount(); i++) {
  		View listItem = listAdapter.getView(i, null, this);
  		listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
  		totalHeight += listItem.getMeasuredHeight();
  	}

  	ViewGroup.LayoutParams params = getLayoutParams();
  	params.height = totalHeight + (getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
  	this.setLayoutParams(params); 
  	requestLayout();
  }

}
