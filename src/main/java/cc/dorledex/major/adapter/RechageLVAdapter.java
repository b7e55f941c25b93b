/*
 * Lists recharge categories as rows showing each category's name, its description and an image
 * that Glide loads from its URL. getView recycles rows through a holder kept in the view's tag and
 * refills every field from the Category at that position. The list is stored by reference, not
 * copied, so changes the caller makes to it appear once the adapter is notified.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.entity.Category;

import com.bumptech.glide.Glide;

import java.util.List;

public class RechageLVAdapter extends BaseAdapter {
    private static String TAG = RechageLVAdapter.class.getSimpleName();
    private List<Category> mData;

    private Context context;

    public RechageLVAdapter(Context context, List<Category> data) {
        this.mData = data;
        this.context = context;

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks this adapter for no rows.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RechageViewHolder holder;
        if (convertView == null) {
            holder = new RechageViewHolder();
            // Inflating against the parent with attachToRoot false gives the row the parent's
            // layout params without adding it to the parent here; the list view adds it.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recharge_goods, parent, false);
            holder.titleView = convertView.findViewById(R.id.id_iv_recharge_title);
            holder.contentView = convertView.findViewById(R.id.id_iv_recharge_content);
            holder.iconView = convertView.findViewById(R.id.id_iv_recharge_icon);
            convertView.setTag(holder);
        } else {
            holder = (RechageViewHolder) convertView.getTag();
        }
        Category category = mData.get(position);
        Logger.logError(TAG, "显示信息：" + category);
        // A null value empties its view, so a recycled row shows nothing of the category it held
        // before.
        if (category.getName() != null) {
            holder.titleView.setText(category.getName());
        } else {
            holder.titleView.setText("");
        }
        if (category.getDesc() != null) {
            holder.contentView.setText(category.getDesc());
        } else {
            holder.contentView.setText("");
        }
        if (category.getImageUrl() != null) {
            // Glide loads the image asynchronously and binds the request to this image view, so a
            // recycled row replaces its earlier request.
            Glide.with(context).load(category.getImageUrl()).into(holder.iconView);
        } else {
            // Glide.clear cancels any pending load into this recycled view, so an earlier
            // category's image can't arrive after the row is rebound.
            Glide.clear(holder.iconView);
        }
        return convertView;
    }

    private class RechageViewHolder {
        private TextView titleView;
        private TextView contentView;
        private ImageView iconView;
    }
}
