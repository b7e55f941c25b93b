/*
 * Binds a list of Goods to rows of the place-order item layout, with an optional footer view added
 * after the last goods row. getItemCount and getItemViewType both check whether setFooterView has
 * supplied a view, and onCreateViewHolder and onBindViewHolder branch on the type those return.
 * Each goods row shows name, image, count, formatted properties and discount price. A tap on a row
 * logs and then passes that row's Goods to the listener given to setOnItemClickListener, if any.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.entity.Goods;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class PlaceOrderAdapter extends RecyclerView.Adapter<PlaceOrderAdapter.PlaceOrderViewHolder>{

    /**
     * The constructor replaces this list with the caller's list and holds it by reference; a null
     * list counts as zero goods rows.
     */
    List<Goods> goods = new ArrayList<>();

    Context context;
    private View footerView;
    /**
     * The footer type is reported only for the last position, and only while a footer view is set.
     */
    private static final int TYPE_ITEM = 0x0101;
    private static final int TYPE_FOOTER = 0x0102;

    private OnItemClickListener listener;

    public PlaceOrderAdapter(Context context,List<Goods> goods) {
        this.context = context;
        this.goods = goods;
    }

    @Override
    public PlaceOrderAdapter.PlaceOrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        PlaceOrderViewHolder viewHolder = null;
        // The footer row wraps the supplied view instead of inflating a layout; its holder fields
        // are never bound because onBindViewHolder skips footer positions.
        if (footerView != null && viewType == TYPE_FOOTER) {
            viewHolder = new PlaceOrderViewHolder(footerView);
        } else  {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_goods_place_order, viewGroup, false);
            viewHolder = new PlaceOrderViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PlaceOrderViewHolder holder, int position) {
        // Footer positions fall through unbound, so position indexes goods directly: with 2 goods
        // and a footer, positions 0 and 1 are goods and 2 is the footer.
        int type = getItemViewType(position);
        if(type==TYPE_ITEM) {
            final Goods mGoods = goods.get(position);

            holder.nameView.setText(mGoods.getName());
            Glide.with(context).load(mGoods.getImageUrl()).into(holder.imageView);
            // A count of 5 is shown as "x5".
            holder.numView.setText("x".concat(String.valueOf(mGoods.getCount())));
            
            /**sku property**/
            holder.skuView.setText(PropertyFormatter.formatGoodsProperties(mGoods.getProperties()));

            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the tap happens, not when the row is bound, so a
                    // listener set after binding still receives taps; with none set, the tap only
                    // logs.
                    Logger.logError("adp", "onitemClick" + String.valueOf(listener));
                    if (listener != null) {
                        listener.onItemClick(mGoods);
                    }
                }
            });
            // The price text is the currency, a space, then the discount price. Without a
            // discount price it is empty, not the price of goods the row showed before.
            if (!TextUtils.isEmpty(mGoods.getDiscountPrice())) {
                holder.priceView.setText(context.getString(R.string.common_currency).concat(" ")
                        .concat(mGoods.getDiscountPrice()));
            } else {
                holder.priceView.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 2 goods with a footer give 3; a null list with a footer gives 1.
        int  totalNum = goods != null ? goods.size() : 0;
        totalNum = footerView != null ? totalNum + 1 : totalNum;
        return totalNum;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 rows and a footer, only position 2 is the footer.
        return footerView != null && position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_ITEM;
    }

    class PlaceOrderViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView imageView;
        private TextView numView;
        private TextView priceView;
        private TextView skuView;
        private View layoutView;

        public PlaceOrderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.id_tv_goods_name);
            imageView = itemView.findViewById(R.id.id_iv_goods_desc);
            numView = itemView.findViewById(R.id.id_tv_goods_num);
            priceView = itemView.findViewById(R.id.id_tv_cart_goods_price);
            skuView = itemView.findViewById(R.id.id_tv_selected_sku);
            layoutView = itemView.findViewById(R.id.id_layout_selected_goods);
        }
    }

    /**
     * getItemCount and getItemViewType read this field on each call, so setting or clearing it
     * changes the row count by one.
     */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    /**
     * item click
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Replaces any earlier listener; passing null stops taps from being delivered.
        this.listener = listener;
    }

    /**
     * Receives the Goods bound to the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(Goods goods);
    }
}
