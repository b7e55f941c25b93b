/*
 * Supplies grid cells for a list of Goods, each showing name, dollar discount price and a
 * center-cropped image. getView reuses the cell a grid passes back and finds its views through the
 * holder stored in the cell's tag, so lookups happen only when a cell is first inflated. Items and
 * ids are read straight from the list by position.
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
import cc.dorledex.major.entity.Goods;

import com.bumptech.glide.Glide;

import java.util.List;

public class VipGoodsGridAdapter extends BaseAdapter {
    private static String TAG = VipGoodsGridAdapter.class.getSimpleName();
    private Context mContext;
    private List<Goods> mDatas;
    private int mSelectedId = -1;
    
    public VipGoodsGridAdapter(Context context, List<Goods> datas) {
        this.mContext = context;
        this.mDatas = datas;
        mSelectedId = -1;
    }

    @Override
    public int getCount() {
        // The list is held by reference from the constructor; a null list shows no cells.
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the Goods at that position as a plain Object.
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder viewHolder = null;
        // A new cell is inflated and its holder stored as the tag; a recycled cell already carries
        // a holder from an earlier call, so the cast below relies on every cell coming from this
        // method.
        if (convertView == null) {
            viewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vip_goods_grid, parent, false);
            viewHolder.nameView = convertView.findViewById(R.id.id_tv_vip_goods_name);
            viewHolder.priceView = convertView.findViewById(R.id.id_tv_vip_goods_price);
            viewHolder.imageView = convertView.findViewById(R.id.id_iv_item_bg);
            viewHolder.itemView = convertView.findViewById(R.id.id_view_vip_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridViewHolder) convertView.getTag();
        }
        Goods goodsItem = mDatas.get(position);
        viewHolder.nameView.setText(goodsItem.getName());
        // The price text is "$ " followed by the discount price text as given, so "9.99" shows as
        // "$ 9.99".
        viewHolder.priceView.setText("$ " + goodsItem.getDiscountPrice());
        Logger.logError(TAG,"image Url:"+goodsItem.getImageUrl());
        // centerCrop scales the image to fill the view and trims whatever overflows.
        Glide.with(mContext).load(goodsItem.getImageUrl()).centerCrop().into(viewHolder.imageView);
        Logger.logError(TAG,"显示商品"+goodsItem.getName());
        return convertView;
    }
    
    public void refreshSelected(int selectedId) {
    }
    
    private class GridViewHolder {
        private View itemView;
        private TextView nameView;
        private TextView priceView;
        private ImageView imageView;
    }
}
