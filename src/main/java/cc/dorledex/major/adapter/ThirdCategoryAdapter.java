/*
 * Shows goods rows of the third-category layout: icon, category name, a flow of tag images and the
 * highest SKU discount price. Each bind gives the row's tag flow layout a new tag adapter over
 * that goods' tags, whose views load each tag's title image. getMaxPrice scans the goods' SKUs for
 * the price text, and a tap on the row opens goods detail with the whole Goods object.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.GoodsTag;
import cc.dorledex.major.entity.Sku;
import cc.dorledex.major.ui.shop.GoodsDetailAty;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.math.BigDecimal;
import java.util.List;

public class ThirdCategoryAdapter extends RecyclerView.Adapter<ThirdCategoryAdapter.ThirdCategoryViewHolder> {

     private String[] sampleTitles = new String[]{"Hello", "Android", "Weclome Hi ", "Button"};

    private Context context;

    private List<Goods> goods;

    public ThirdCategoryAdapter(Context context, List<Goods> goods) {
        this.context = context;
        this.goods = goods;
    }


    @Override
    public ThirdCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_third_category, parent, false);
        ThirdCategoryViewHolder viewHolder = new ThirdCategoryViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ThirdCategoryViewHolder holder, int position) {
        // Created per bind and captured by the tag adapter below to inflate its tag views.
        final LayoutInflater inflater = LayoutInflater.from(context);
        final Goods goods = this.goods.get(position);
        if (goods != null) {
            Glide.with(context).load(goods.getImageUrl()).into(holder.iconView);
            holder.titleView.setText(goods.getCategoryName());
        }

        // A new TagAdapter per bind replaces the one left by whatever goods this recycled row
        // showed before.
        holder.tagLayout.setAdapter(new TagAdapter<GoodsTag>(goods.getTags()) {
           @Override
            public View getView(FlowLayout parent, int position, GoodsTag goodsTag) {
               return createTagView(parent, position, goodsTag);
            }
            public View createTagView(FlowLayout flowLayout, int position, GoodsTag tag) {
                // Inflated without attaching, since the flow layout adds the returned view itself.
                View view =  inflater.inflate(R.layout.layout_goods_tag, flowLayout, false);
                ImageView imageView = view.findViewById(R.id.id_iv_tag);
                Glide.with(context).load(tag.getTitleImageUrl()).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                return view;
            }
        });
        // The price view gets the bare number text, with no currency added, or an empty string
        // when there are no SKUs.
        holder.priceView.setText(getMaxPrice(goods.getSkues()));

        // id_item_third_c is the root of the row layout, so a tap anywhere on the row opens the
        // goods.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsDetailAty.startWithGoods(context, goods);
            }
        });
    }

    /**
     * Returns the largest SKU discount price as text, or "" for a null or empty list; each price
     * string must parse as a BigDecimal, or the constructor throws NumberFormatException.
     */
    private String getMaxPrice(List<Sku> skues) {
        String price = "";
        if (skues != null && skues.size() > 0) {
            // Seeding with the first SKU means it is compared with itself once and kept.
            BigDecimal maxPrice = new BigDecimal(skues.get(0).getDiscountPrice());
            for (Sku sku : skues) {
                BigDecimal bd = new BigDecimal(sku.getDiscountPrice());
                // compareTo gives -1 only when maxPrice is smaller, so ties keep the earlier value
                // and its scale: "9.90", "12.5", "12.50" yields "12.5".
                maxPrice = maxPrice.compareTo(bd) == -1 ? bd : maxPrice;
            }
            // A BigDecimal built from "9.90" prints as "9.90", so the text keeps the scale of the
            // winning SKU's string.
            price = maxPrice.toString();
        }
        return price;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference from the constructor; a null list shows no rows.
        return goods != null ? goods.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated row, so each bind only sets their content.
     */
    class ThirdCategoryViewHolder extends RecyclerView.ViewHolder {
        private View itemLayout;
        private ImageView iconView;
        private TextView titleView;
        private TextView priceView;
        private TagFlowLayout tagLayout;

        public ThirdCategoryViewHolder(View convertView) {
            super(convertView);
            itemLayout = convertView.findViewById(R.id.id_item_third_c);
            iconView = convertView.findViewById(R.id.id_iv_recharge_icon);
            titleView = convertView.findViewById(R.id.id_iv_recharge_title);
            priceView = convertView.findViewById(R.id.id_tv_goods_price);
            tagLayout = convertView.findViewById(R.id.id_flow_label);
        }
    }
}
