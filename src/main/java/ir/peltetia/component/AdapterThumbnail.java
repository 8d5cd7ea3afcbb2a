/*
 * Shows one image per StructureThumbnail by loading item.url into the ImageView of a row inflated
 * from the given layout. A progress bar is passed to ImageDownloader along with it. Both views are
 * cached in a ViewHolder tag, so recycled rows only reissue the image load.
 */
package ir.peltetia.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvavel.module.downloadtask.ImageDownloader;

import ir.peltetia.core.structure.StructureThumbnail;
import ir.peltetia.vending.R;

import java.util.List;

public class AdapterThumbnail extends ArrayAdapter<StructureThumbnail> {
	private LayoutInflater mInflater;
	int resource;

	public AdapterThumbnail(Context _context, int _resource,
			List<StructureThumbnail> _thumbnails) {
		super(_context, _resource, _thumbnails);
		mInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resource = _resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		StructureThumbnail item = getItem(position);
		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.icon_image = (ImageView) view
					.findViewById(R.id.img_thumbnail);
			holder.progress = (ProgressBar) view
					.findViewById(R.id.prg_thumbnail);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// Issued on every bind, recycled rows included, so the reused ImageView is aimed at the
		// current thumbnail.
		ImageDownloader.loadImage(item.url, holder.icon_image, holder.progress);
		return view;
	}

	static class ViewHolder {
		ImageView icon_image;
		ProgressBar progress;
	}


}
