/*
 * Feeds a category grid: getView inflates item_category_goods once per recycled cell, caches its
 * three views in a ViewHolder stored as the view's tag, and fills picture, name and price from the
 * Goods at that position. A null list shows as zero cells.
 */
package cc.dorledex.major.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.Goods;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * GridView adapter for the goods of one category (or tag): picture, name and price. The caller's
 * list is kept, so changes to it need notifyDataSetChanged.
 */
public class CategoryDetailAdp extends BaseAdapter {

    private Activity activity;
    private List<Goods> goods;

    public CategoryDetailAdp(Activity activity, List<Goods> goods) {
        this.activity = activity;
        this.goods = goods;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter view asks for no items and getItem and
        // getView are not reached with it.
        return goods != null ? goods.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with the parent for its layout params but not attached, because adapter
            // views must be returned unattached.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_category_goods, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.id_iv_category_goods);
            holder.nameView = convertView.findViewById(R.id.id_tv_category_goods_name);
            holder.priceView = convertView.findViewById(R.id.id_tv_category_goods_price);
            convertView.setTag(holder);
        } else {
            // Recycled cells keep their holder, so findViewById runs only when a cell is first
            // created.
            holder = (ViewHolder) convertView.getTag();
        }
        Goods item = goods.get(position);
        // Every bind starts a new Glide load into the recycled ImageView, and this replaces any
        // load still pending for the previous position.
        Glide.with(activity).load(item.getImageUrl()).into(holder.imageView);
        holder.nameView.setText(item.getName());
        // The price reads "<currency> 9.9"; goods without a price show none.
        if (!TextUtils.isEmpty(item.getDiscountPrice())) {
            holder.priceView.setText(activity.getString(R.string.common_currency).concat(" ").concat(item.getDiscountPrice()));
        } else {
            // Cleared explicitly because a recycled cell could still show the previous item's
            // price.
            holder.priceView.setText("");
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView nameView;
        TextView priceView;
    }
}
