/*
 * Renders SongItem rows into a list view. Recycled row views are reused through a ViewHolder
 * stored in the view's tag. The single row at selectedIndex shows a play icon in place of the
 * item's own image.
 */
package pl.weldevo.guitars;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class SongListAdapter extends ArrayAdapter<SongItem> {
    /**
     * Caches the two child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView label;
    }

    private final int itemLayoutRes;
    private final Context context;
    private int selectedIndex;
    private SongItem[] items;

    public SongListAdapter(@NonNull Context context, int resource, @NonNull SongItem[] items) {
        super(context, resource, items);
        this.itemLayoutRes = resource;
        this.context = context;
        this.items = items;
    }

    /**
     * notifyDataSetChanged redraws the visible rows so the play icon moves. Until this is called,
     * selectedIndex is 0 and the first row shows it.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // The context must be an Activity for this cast to succeed.
            convertView = ((Activity) context).getLayoutInflater().inflate(itemLayoutRes, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.imgView);
            holder.label = convertView.findViewById(R.id.textItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SongItem item = items[position];
        holder.label.setText(item.name);

        // The icon is set on every bind because a recycled row may still carry the play icon from
        // another position.
        if (position == selectedIndex) {
            holder.icon.setImageResource(R.drawable.play);
        } else {
            holder.icon.setImageResource(item.imageRes);
        }

        return convertView;
    }
}
