/*
 * Binds a list of CartGoods to rows of the place-order item layout, with an optional footer view
 * added after the last goods row. getItemCount and getItemViewType both check whether
 * setFooterView has supplied a view, and onCreateViewHolder and onBindViewHolder branch on the
 * type those return. Each goods row shows name, image, count, price and formatted properties, and
 * a tap opens the goods detail screen for that goods id.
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
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.entity.CartGoods;
import cc.dorledex.major.ui.shop.GoodsDetailAty;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CartGoodsAdapter extends RecyclerView.Adapter<CartGoodsAdapter.CartGoodsViewHolder>{

    /**
     * The constructor replaces this list with the caller's list and holds it by reference; a null
     * list counts as zero goods rows.
     */
    List<CartGoods> cartGoods = new ArrayList<>();

    Context context;
    private View footerView;
    /**
     * The footer type is reported only for the last position, and only while a footer view is set.
     */
    private static final int TYPE_ITEM = 0x0101;
    private static final int TYPE_FOOTER = 0x0102;

    public CartGoodsAdapter(Context context,List<CartGoods> goods) {
        this.context = context;
        this.cartGoods = goods;
    }

    @Override
    public CartGoodsAdapter.CartGoodsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CartGoodsViewHolder viewHolder = null;
        // The footer row wraps the supplied view instead of inflating a layout; its holder fields
        // are never bound because onBindViewHolder skips footer positions.
        if (footerView != null && viewType == TYPE_FOOTER) {
            viewHolder = new CartGoodsViewHolder(footerView);
        } else  {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_goods_place_order, viewGroup, false);
            viewHolder = new CartGoodsViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CartGoodsViewHolder holder, int position) {
        // Footer positions fall through unbound, so position indexes cartGoods directly: with 3
        // goods and a footer, positions 0 to 2 are goods and 3 is the footer.
        int type = getItemViewType(position);
        if(type==TYPE_ITEM) {
            final CartGoods mCartGoods = cartGoods.get(position);

            holder.nameView.setText(mCartGoods.getName());
            Glide.with(context).load(mCartGoods.getImageUrl()).into(holder.imageView);
            // A count of 3 is shown as "x3".
            holder.numView.setText("x".concat(String.valueOf(mCartGoods.getCount())));
            // The price is shown only when it is non-empty. The currency string is prepended without
            // a space.
            if (!TextUtils.isEmpty(mCartGoods.getPrice())) {
                holder.priceView.setText(context.getString(R.string.common_currency).concat(mCartGoods.getPrice()));
            } else {
                holder.priceView.setText("");
            }
            
            /**sku property**/
            holder.skuView.setText(PropertyFormatter.formatGoodsProperties(mCartGoods.getProperties()));

            // mCartGoods is final, so the listener captures the goods bound now; a later bind of
            // this row sets a new listener.
            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsDetailAty.startWithGoodsId(context, mCartGoods.getGoodsId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 goods with a footer give 4; a null list with a footer gives 1.
        int  totalNum = cartGoods != null ? cartGoods.size() : 0;
        totalNum = footerView != null ? totalNum + 1 : totalNum;
        return totalNum;
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 rows and a footer, only position 3 is the footer.
        return footerView != null && position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_ITEM;
    }

    class CartGoodsViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView imageView;
        private TextView numView;
        private TextView priceView;
        private TextView skuView;
        private View layoutView;

        public CartGoodsViewHolder(View itemView) {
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
}
