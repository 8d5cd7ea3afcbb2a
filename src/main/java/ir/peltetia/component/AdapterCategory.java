/*
 * Binds StructureCategory items to rows showing each category's name and samples text, through a
 * ViewHolder cached in the view's tag. Rows whose cid matches G.gAppCategory or G.gGameCategory
 * are drawn as centered #008800 names with no samples. Every other row is right-aligned in #FF8800
 * with its samples shown.
 */
package ir.peltetia.component;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvavel.module.task.CustomTask;

import ir.peltetia.core.structure.StructureCategory;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.util.List;

public class AdapterCategory extends ArrayAdapter<StructureCategory> implements CustomTask.Listener
{
    Context context;
    private LayoutInflater mInflater;
    int resource;
    static AssetManager assets;

    public AdapterCategory(Context _context, int _resource, List<StructureCategory> _categories)
    {
        super(_context, _resource, _categories);
        mInflater=(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resource=_resource;
        context=_context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;
        StructureCategory item=getItem(position);

        if(convertView==null)
        {
            view=mInflater.inflate(resource, parent,false);
            holder=new ViewHolder();
            holder.name=(TextView)view.findViewById(R.id.category_name);
            holder.name.setSelected(true);
            holder.samples=(TextView)view.findViewById(R.id.category_samples);
            holder.samples.setSelected(true);
            view.setTag(holder);
        }
        else
        {
            view=convertView;
            holder=(ViewHolder)view.getTag();
        }

        holder.name.setText(item.name);
        // The typeface is applied on every bind, not only when the holder is created.
        holder.name.setTypeface(G.gFontYekan);
        // Both branches set gravity, color and samples because a recycled view may still carry the
        // other style from an earlier row. For the same reason the first branch clears samples
        // instead of leaving them.
        if (item.cid.equalsIgnoreCase(G.gAppCategory) || item.cid.equalsIgnoreCase(G.gGameCategory)) {
        	holder.name.setGravity(Gravity.CENTER);
        	holder.name.setTextColor(Color.parseColor("#008800"));
        	holder.samples.setText("");
        } else {
        	holder.name.setGravity(Gravity.RIGHT);
        	holder.name.setTextColor(Color.parseColor("#FF8800"));
        	holder.samples.setText(item.samples);
        }

        return view;
    }
    
	static class ViewHolder
	{
	    TextView name;
	    TextView samples;
	}

	@Override
	public void onTaskFinished(CustomTask sender, int messageId) {
			
	}

	@Override
	public void onTaskUpdate(CustomTask sender, int messageId) {
		
	}
}
