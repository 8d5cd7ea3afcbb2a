/*
 * Binds StructureApplication items to compact rows showing the cleaned title, the cleaned short
 * description and an icon loaded through ImageDownloader. Child views and their Yekan typefaces,
 * bold for the title, are set once when a row is inflated and cached in a ViewHolder tag. Recycled
 * rows only have their text and icon rebound.
 */
package ir.peltetia.component;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvavel.module.downloadtask.ImageDownloader;

import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.vending.R;

import java.util.List;

public class AdapterFeatured extends ArrayAdapter<StructureApplication>
{
    Context context;
    private LayoutInflater mInflater;
    int resource;
    static AssetManager assets;

    public AdapterFeatured(Context _context, int _resource, List<StructureApplication> _applications)
    {
        super(_context, _resource, _applications);
        mInflater=(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resource=_resource;
        context=_context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;
        StructureApplication item=getItem(position);

        // A null convertView means no row is available to reuse, so a fresh one is inflated with
        // attachToRoot false.
        if(convertView==null)
        {
            view=mInflater.inflate(resource, parent,false);
            holder=new ViewHolder();
            holder.name=(TextView)view.findViewById(R.id.txt_title);
            holder.name.setTypeface(G.gFontYekan, Typeface.BOLD);
            holder.icon=(ImageView)view.findViewById(R.id.img_ficon);
            holder.progress=(ProgressBar)view.findViewById(R.id.prg_icon);
            holder.short_description=(TextView)view.findViewById(R.id.txt_desc);
            holder.short_description.setTypeface(G.gFontYekan);
            view.setTag(holder);
        }
        else
        {
            view=convertView;
            holder=(ViewHolder)view.getTag();
        }

        holder.name.setText(GeneralHelper.cleanText(item.mEnglishTitle));
        holder.short_description.setText(GeneralHelper.cleanText(item.mShortDescription));
        // Runs on every bind, so a recycled row's icon is requested for the current item, with the
        // progress bar handed to the loader.
        ImageDownloader.loadImage(item.mIconImage, holder.icon, holder.progress);

        return view;
    }

	/**
	 * Holds the views found once per inflated row, so rebinding skips findViewById.
	 */
	static class ViewHolder
	{
	    TextView name;
	    TextView short_description;
	    ImageView icon;
	    ProgressBar progress;
	}
}
