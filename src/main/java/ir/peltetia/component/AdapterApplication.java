/*
 * Binds each StructureApplication to a row inflated from the constructor's layout resource. Each
 * row shows the title, rating, description, author, size, price and an icon loaded by
 * ImageDownloader. A new row looks up its child views once and caches them in a ViewHolder set as
 * the view's tag. A recycled row reuses that holder, so getView resets every field on each call.
 */
package ir.peltetia.component;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selvavel.module.downloadtask.ImageDownloader;

import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.vending.R;

import java.util.List;

public class AdapterApplication extends ArrayAdapter<StructureApplication>
{
    Context context;
    private LayoutInflater mInflater;
    int resource;
    static AssetManager assets;

    public AdapterApplication(Context _context, int _resource, List<StructureApplication> _applications)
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

        if(convertView==null)
        {
            view=mInflater.inflate(resource, parent,false);
            holder=new ViewHolder();
            holder.english_title=(TextView)view.findViewById(R.id.txt_title);
            holder.english_title.setSelected(true);
            holder.rate=(RatingBar)view.findViewById(R.id.bar_rate);
            holder.icon_image=(ImageView)view.findViewById(R.id.img_icon);
            holder.progress=(ProgressBar)view.findViewById(R.id.prg_icon);
            holder.short_description=(TextView)view.findViewById(R.id.txt_desc);
            holder.short_description.setTypeface(G.gFontYekan);
            holder.author=(TextView)view.findViewById(R.id.txt_author);
            holder.author.setSelected(true);
            holder.filesize=(TextView)view.findViewById(R.id.txt_size);
            holder.price=(TextView)view.findViewById(R.id.txt_price);
            view.setTag(holder);
        }
        else
        {
            view=convertView;
            holder=(ViewHolder)view.getTag();
        }

        holder.english_title.setText(GeneralHelper.cleanText(item.mEnglishTitle));
        // The rating bar is optional in the layout; if the resource has no bar_rate view,
        // findViewById returned null and the rating is skipped.
        if (holder.rate != null)
        	holder.rate.setRating(Float.valueOf(item.mRate));
        // The dots are added before cleanText runs, while the alignment test below checks the raw
        // description without them.
        holder.short_description.setText(GeneralHelper.cleanText(item.mShortDescription + "..."));
        if (GeneralHelper.isFarsi(item.mShortDescription)) {
        	holder.short_description.setGravity(Gravity.RIGHT);
        } else {
        	holder.short_description.setGravity(Gravity.LEFT);
        }
        holder.author.setText(item.mAuthor);
        holder.filesize.setText(item.mFileSize);
        String price;
        // An empty or "0" price shows Free. Any other value must parse as an int, or
        // Integer.parseInt throws. Integer division by 10 truncates, e.g. "12345" gives "1234
        // Toman" and "5" gives "0 Toman".
        if ((item.mPrice.equalsIgnoreCase("0")) || (item.mPrice.equalsIgnoreCase("")))
        	price = "Free";
        else
        	price = "" + (Integer.parseInt(item.mPrice) / 10) + " Toman";
        holder.price.setText(price);

        // Runs on every bind, recycled rows included, so the reused icon view is aimed at the
        // current item's image.
        ImageDownloader.loadImage(item.mIconImage, holder.icon_image, holder.progress);
        return view;
    }
    
	/**
	 * Caches a row's child views so a recycled row needs no findViewById lookups.
	 */
	static class ViewHolder
	{
	    TextView english_title;
	    TextView short_description;
	    TextView author;
	    TextView filesize;
	    TextView price;
	    RatingBar rate;
	    ImageView icon_image;
	    ProgressBar progress; 
	}
}
