/*
 * Shows DownloadTask objects as rows with name, size, progress, status and a pause/resume button,
 * and refreshes itself as downloads advance. Unless mDisableUpdate is set, each bound task gets
 * this adapter as its listener, so onProgress calls notifyDataSetChanged and the visible rows are
 * rebound. The button moves a task through DownloadTask's pending list. Pausing adds the task
 * there, and resuming swaps a new copy into mArray and executes it.
 */
package ir.peltetia.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.downloadtask.ImageDownloader;

import ir.peltetia.vending.R;

import java.util.List;

public class AdapterDownloadTask extends ArrayAdapter<DownloadTask> implements DownloadTask.Listener
{
    private LayoutInflater   mInflater;
    /**
     * Indexed by DownloadTask.getState(), with STATUS_ICON as a parallel array of the same six
     * entries. A state outside 0 to 5 makes getView throw ArrayIndexOutOfBoundsException. States 3
     * and 5 share the fail icon.
     */
    public static final String STATUS_TEXT[] = { "Connecting...", "Downloading...", "Pause!", "Failed!", "Finished.", "Canceled." };
    public static final int   STATUS_ICON[] = { R.drawable.icon_download_info_sx, R.drawable.icon_download_going_sx, R.drawable.icon_download_paused_sx, R.drawable.icon_download_fail_sx, R.drawable.icon_download_finished_sx, R.drawable.icon_download_fail_sx };
    /**
     * When true, getView stops registering this adapter as a task listener and onProgress skips
     * the refresh.
     */
    public boolean mDisableUpdate;
    private List<DownloadTask> mArray = null;

    public AdapterDownloadTask(Context context, int textViewResourceId, List<DownloadTask> objects)
    {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is the same list object handed to the superclass, so replacing an entry here
        // changes what the adapter shows.
        mArray = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        final DownloadTask item = getItem(position);
        if (convertView == null) {
            // Always inflates R.layout.adapter_file with no parent, whatever resource id the
            // constructor was given.
            convertView = mInflater.inflate(R.layout.adapter_file, null);

            holder = new ViewHolder();
            holder.mPosition    = position;
            holder.mLayout      = (LinearLayout) convertView.findViewById(R.id.adapter_file_parent_layout);
            holder.mIcon        = (ImageView)    convertView.findViewById(R.id.adapter_file_icon);
            holder.mUpdating    = (ImageView)    convertView.findViewById(R.id.adapter_file_update);
            holder.mName        = (TextView)     convertView.findViewById(R.id.adapter_file_name);
            holder.mSize        = (TextView)     convertView.findViewById(R.id.adapter_file_size);
            holder.mStatusIcon  = (ImageView)    convertView.findViewById(R.id.adapter_file_status_icon);
            holder.mStatusText  = (TextView)     convertView.findViewById(R.id.adapter_file_status_text);
            holder.mProgress    = (ProgressBar)  convertView.findViewById(R.id.adapter_file_progress);
            holder.mCommand     = (ImageView)    convertView.findViewById(R.id.adapter_file_command);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (!mDisableUpdate) item.pListener = this;

        holder.mName.setText(item.pName);

        float megabyte = 1024 * 1024;
        // Converts bytes to megabytes. Below 1 shows "<1" and above 100 shows ">100". Otherwise
        // the float is cut after its first decimal, e.g. 1,572,864 bytes is 1.5 and shows "1.5MB",
        // and 12.75 shows "12.7MB".
        float megabytes = item.getFileSize() / megabyte;
        String size;
        if (megabytes < 1) size = "<1";
        else if (megabytes > 100) size = ">100";
        else size = String.valueOf(megabytes).substring(0, String.valueOf(megabytes).indexOf('.') + 2);
        holder.mSize.setText(size + "MB");

        holder.mUpdating.setVisibility(item.pUpdating ? View.VISIBLE : View.GONE);
        holder.mProgress.setProgress(item.getProgress());

        ImageDownloader.loadImage(item.pIconUrl, holder.mIcon, null);

        // state 4 is "Finished." in STATUS_TEXT
        if (item.getState() == 4)
            holder.mCommand.setVisibility(View.INVISIBLE);
        else
        {
            holder.mCommand.setVisibility(View.VISIBLE);
            // A task in the pending list is paused, so its button offers resume; any other
            // unfinished task offers pause.
            if (DownloadTask.isInPendingList(item))
                holder.mCommand.setImageResource(R.drawable.icon_resume);
            else
                holder.mCommand.setImageResource(R.drawable.icon_pause);
            holder.mCommand.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    notifyDataSetChanged();
                    DownloadTask task = DownloadTask.getTaskByName(item.pName);
                    if(task == null) return;
                    if (DownloadTask.isInPendingList(task))
                    {
                        // Resuming does not restart the old task. A copy is made, the old task
                        // leaves the pending list, and the copy takes its index in mArray. The old
                        // task is cancelled and the copy is executed. The old task must still be
                        // in mArray, since indexOf returning -1 would make set throw.
                        DownloadTask newTask = new DownloadTask(task);
                        DownloadTask.removeFromPendingList(task);
                        mArray.set(mArray.indexOf(task), newTask);
                        task.cancel(true);
                        newTask.execute();
                    }
                    else
                    {
                        // Pausing keeps the same task object and records it as pending, so the
                        // next click takes the resume branch.
                        task.pauseDownload();
                        DownloadTask.addToPendingList(task);
                    }
                }
            });
        }

        // e.g. state 1 at 42 percent shows "Downloading...  42%".
        holder.mStatusText.setText(STATUS_TEXT[item.getState()] + "  " + item.getProgress() + "%");
        item.isSupportResume();
        
        holder.mStatusIcon.setImageResource(STATUS_ICON[item.getState()]);       

        return convertView;
    }

    static class ViewHolder
    {
        int          mPosition;
        LinearLayout mLayout;
        ImageView    mIcon;
        ImageView    mUpdating;
        TextView     mName;
        TextView     mSize;
        ImageView    mStatusIcon;
        TextView     mStatusText;
        ProgressBar  mProgress;
        ImageView    mCommand;
    }

    @Override
    public void onProgress()
    {
        // Every progress callback rebinds the whole list.
        if (!mDisableUpdate) notifyDataSetChanged();
    }
}
