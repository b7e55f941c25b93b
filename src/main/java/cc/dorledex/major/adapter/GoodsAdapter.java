/*
 * Shows each Goods entry as one row of the goods item layout, filling its image, category name and
 * description.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.Goods;

import com.bumptech.glide.Glide;

import java.util.List;

public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder> {

    private Context context;
    private List<Goods> goods;

    public GoodsAdapter(Context context, List<Goods> goods) {
        this.context = context;
        this.goods = goods;
    }

    @Override
    public GoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, parent, false);
        GoodsViewHolder viewHolder = new GoodsViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(GoodsViewHolder holder, int position) {
        // Null entries are skipped without binding any views.
        Goods goods = this.goods.get(position);
        if (goods != null) {
            // Glide loads the image asynchronously into the row's ImageView.
            Glide.with(context).load(goods.getImageUrl()).into(holder.imageView);
            // The title view shows the category name, not the goods name.
            holder.titleView.setText(goods.getCategoryName());
            holder.descView.setText(goods.getDesc());
        }
    }

    @Override
    public int getItemCount() {
        // The list is held by reference from the constructor; a null list shows no rows.
        return goods != null ? goods.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated row, so each bind only sets their content.
     */
    class GoodsViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView titleView;
            private TextView descView;
            private TextView priceView;
            private LinearLayout tagsLayout;

            public GoodsViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.id_img_goods);
                titleView = itemView.findViewById(R.id.id_tv_goods_title);
                descView = itemView.findViewById(R.id.id_tv_goods_desc);
                priceView = itemView.findViewById(R.id.id_tv_goods_price);
                tagsLayout = itemView.findViewById(R.id.id_item_tags);
        }
    }
}
