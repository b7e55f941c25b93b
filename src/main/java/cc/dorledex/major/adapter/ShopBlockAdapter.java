/*
 * Renders a shop page as a vertical list of blocks, each drawn into one shared row layout holding
 * a title bar, a "more" link and a nested RecyclerView. onCreateViewHolder inflates that row and
 * caches its views in a ShopBlockViewHolder. onBindViewHolder then switches on the block's type (1
 * to 5) to pick the nested list's orientation and item layout and which bar parts are visible. It
 * also sets where a tap goes: category lists, goods detail or tag goods screens. Each bind builds
 * a fresh layout manager and nested adapter, so the nested list always reflects the block's
 * current data; the outer adapter only reads the block list and context it was given.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.Block;
import cc.dorledex.major.entity.GoodsTag;
import cc.dorledex.major.entity.ShopData;
import cc.dorledex.major.ui.shop.CategoryListAty;
import cc.dorledex.major.ui.shop.GoodsDetailAty;
import cc.dorledex.major.ui.shop.GoodsTagComparator;
import cc.dorledex.major.ui.shop.SecondCategoryListAty;
import cc.dorledex.major.ui.shop.TagGoodsAty;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Collections;
import java.util.List;

public class ShopBlockAdapter extends RecyclerView.Adapter {

    /**
     * Indexed directly by adapter position during bind; a null list is tolerated only by
     * getItemCount, which then reports zero rows so bind is never reached.
     */
    private List<Block> blocks;
    /**
     * Used for the nested layout managers, the nested adapters and the "more" link clicks of types
     * 2 and 4; item clicks inside nested adapters use the nested adapter's own mContext instead.
     */
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast always succeeds because createItemViewHolder is the only factory and always
        // returns a ShopBlockViewHolder.
        bindItemViewHolder((ShopBlockViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every block type shares one row layout and differs only in how bind
        // configures it.
        return createItemViewHolder(parent, viewType);
    }

    public ShopBlockAdapter(Context context, List<Block> blocks) {
        this.context = context;
        this.blocks = blocks;
    }

    public ShopBlockViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row root's layout_ attributes are not applied and
        // RecyclerView gives the row default layout params when it attaches it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop, null);
        ShopBlockViewHolder holder = new ShopBlockViewHolder(view);
        return holder;
    }

    /**
     * Holders are recycled across blocks of different types, so each case sets the visibility of
     * the bar and nested list itself rather than relying on the layout defaults. A type outside 1
     * to 5 matches no case and leaves the holder exactly as its previous bind left it.
     */
    public void bindItemViewHolder(ShopBlockViewHolder holder, int position) {
        final Block block = blocks.get(position);
        switch (block.getType()) {
            case 1: // horizontal category row
                LinearLayoutManager layoutManager1 = new LinearLayoutManager(context);
                layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
                // Category rows hide the title bar but still set its title text, so the text is
                // current if the same holder is later reused without the bar being hidden.
                holder.barLayout.setVisibility(View.GONE);
                holder.recyclerView.setVisibility(View.VISIBLE);
                holder.titleView.setText(block.getName());
                holder.recyclerView.setLayoutManager(layoutManager1);
                holder.recyclerView.setAdapter(new CommonAdapter<ShopData>(context, R.layout.item_shop_catogery, block.getData()) {
                    @Override
                    protected void convert(ViewHolder viewHolder, ShopData item, int position) {
                        bindData(viewHolder, item, position);
                    }

                    protected void bindData(ViewHolder holder, final ShopData data, int position) {
                        holder.setText(R.id.id_tv_category_name, data.getName());
                        // an id of -1 marks the entry that opens the full category list
                        if(data.getId()!=-1){
                            // Only real categories load an image and open their second-level list;
                            // the -1 entry gets just its name and a tap that opens the full
                            // category list.
                            Glide.with(mContext).load(data.getImageUrl()).into((ImageView)holder.getView(R.id.id_iv_category));
                            holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Passes the category's own id and name, so the second-level
                                    // screen is scoped to that single category.
                                    SecondCategoryListAty.start( mContext,data.getId(),data.getName());
                                }
                            });
                        }else{
                            holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mContext.startActivity(new Intent(mContext, CategoryListAty.class));
                                }
                            });
                        }

                    }

                });
                break;
            case 2: // horizontal hot goods row
                LinearLayoutManager layoutManager2 = new LinearLayoutManager(context);
                layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
                // Hot goods rows show both the bar and the "more" link, unlike event rows, which
                // hide the link.
                holder.barLayout.setVisibility(View.VISIBLE);
                holder.recyclerView.setVisibility(View.VISIBLE);
                holder.moreInfoLayout.setVisibility(View.VISIBLE);
                holder.titleView.setText(block.getName());
                holder.recyclerView.setLayoutManager(layoutManager2);
                holder.recyclerView.setAdapter(new CommonAdapter<ShopData>(context, R.layout.item_shop_hot_goods, block.getData()) {
                    @Override
                    protected void convert(ViewHolder viewHolder, ShopData item, int position) {
                        bindData(viewHolder, item, position);
                    }

                    protected void bindData(ViewHolder holder, final ShopData data, int position) {
                        Glide.with(mContext).load(data.getImageUrl()).
                                into((ImageView) holder.getView(R.id.id_iv_hot_goods_pic));
                        // Label is the currency string, one space, then the price, e.g. a price of
                        // 25 gives the currency string followed by " 25".
                        holder.setText(R.id.id_tv_hot_goods_price, mContext.getString(R.string.common_currency)+" "+data.getPrice());
                        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                GoodsDetailAty.startWithGoodsId(mContext, data.getId());
                            }
                        });
                    }

                });
                // The "more" link uses the block's viewId, not any item id, to open the tag goods
                // screen titled with the block name.
                holder.moreInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TagGoodsAty.start(context,block.getViewId(),block.getName());
                    }
                });
                break;
            case 3: // horizontal event row
                LinearLayoutManager layoutManager3 = new LinearLayoutManager(context);
                layoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.barLayout.setVisibility(View.VISIBLE);
                holder.recyclerView.setVisibility(View.VISIBLE);
                // Event rows keep the title bar but hide the "more" link, so the only way in is
                // tapping an event.
                holder.moreInfoLayout.setVisibility(View.GONE);
                holder.titleView.setText(block.getName());
                holder.recyclerView.setLayoutManager(layoutManager3);
                holder.recyclerView.setAdapter(new CommonAdapter<ShopData>(context, R.layout.item_shop_event, block.getData()) {
                    @Override
                    protected void convert(ViewHolder viewHolder, ShopData item, int position) {
                        bindData(viewHolder, item, position);
                    }

                    protected void bindData(ViewHolder holder, final ShopData data, int position) {
                        Glide.with(mContext).load(data.getImageUrl()).
                                into((ImageView) holder.getView(R.id.id_shop_event_pic));
                        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An event's own id and name are passed as the tag to list goods
                                // for.
                                TagGoodsAty.start( mContext, data.getId(), data.getName());
                            }
                        });
                    }

                });
                break;
            case 4: // vertical recommended goods list with a "more" link
                // A clientVisablez value of 1 hides the whole block; breaking here skips setting a
                // new adapter, so the hidden nested list keeps whatever adapter it had before.
                if(block.getClientVisablez()==1){
                    holder.barLayout.setVisibility(View.GONE);
                    holder.recyclerView.setVisibility(View.GONE);
                    break;
                }
                holder.barLayout.setVisibility(View.VISIBLE);
                holder.recyclerView.setVisibility(View.VISIBLE);
                // The bar and list were just made visible, so a null or empty data list must hide
                // them again; otherwise an empty recycled row would show a bare title.
                if(block.getData()==null||block.getData().size()<=0){
                    holder.barLayout.setVisibility(View.GONE);
                    holder.recyclerView.setVisibility(View.GONE);
                    break;
                }
                LinearLayoutManager layoutManager4 = new LinearLayoutManager(context);
                // Vertical, so recommended goods stack inside the row instead of scrolling
                // sideways.
                layoutManager4.setOrientation(LinearLayoutManager.VERTICAL);
                holder.barLayout.setVisibility(View.VISIBLE);
                holder.moreInfoLayout.setVisibility(View.VISIBLE);
                holder.titleView.setText(block.getName());
                holder.recyclerView.setLayoutManager(layoutManager4);
                holder.recyclerView.setAdapter(new CommonAdapter<ShopData>(context, R.layout.item_shop_recommend_goods, block.getData()) {
                    @Override
                    protected void convert(ViewHolder viewHolder, ShopData item, int position) {
                        bindData(viewHolder, item, position);
                    }

                    protected void bindData(ViewHolder holder, final ShopData data, int position) {
                        // The split line shows above every item except the first: position 0 hides
                        // it, position 1 and later show it.
                        holder.setVisible(R.id.id_view_split_line,position>0);
                        Glide.with(mContext).load(data.getImageUrl()).
                                into((ImageView) holder.getView(R.id.id_rec_goods_pic));

                        holder.setText(R.id.id_tv_rec_goods_name,data.getName());
                        holder.setText(R.id.id_tv_rec_goods_des,data.getDesc());
                        holder.setText(R.id.id_tv_rec_goods_price, mContext.getString(R.string.common_currency)+" "+data.getPrice());
                        TagFlowLayout flowLayout = holder.getView(R.id.id_tag_layout);

                        // Sorts the item's own tag list in place on every bind, skipping a null
                        // list. Because the click handler below indexes that same list by
                        // position, the tapped tag always matches the one drawn at that spot.
                        if(data.getTags()!=null){
                            Collections.sort(data.getTags(), new GoodsTagComparator());
                        }
                        flowLayout.setAdapter(new TagAdapter<GoodsTag>(data.getTags()) {
                            @Override
                            public View getView(FlowLayout parent, int position, GoodsTag goodsTag) {
                                return createTagView(parent, position, goodsTag);
                            }

                            public View createTagView(FlowLayout parent, int position, GoodsTag tag) {
                                // Inflated against the flow layout so its layout params apply, but
                                // not attached, since the flow layout adds the returned view
                                // itself.
                                View view = mInflater.inflate(R.layout.layout_goods_tag, parent, false);
                                ImageView imageView = view.findViewById(R.id.id_iv_tag);
                                // Each tag is drawn only as an image from its title image URL; the
                                // tag's name is used only when opening its goods screen.
                                Glide.with(mContext).load(tag.getTitleImageUrl()).into(imageView);

                                return view;
                            }
                        });
                        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                            @Override
                            public boolean onTagClick(View view, int position, FlowLayout parent) {
                                List<GoodsTag> tags = data.getTags();
                                // A tap does nothing when the list is null, the position is past
                                // its end, the tag is null, or the tag id is 0 or negative; the
                                // listener returns true in every case.
                                if(tags!=null&&position<tags.size()){
                                    GoodsTag tag = tags.get(position);
                                    if(tag!=null&&tag.getId()>0){
                                        // Only tags with a positive id open the tag goods screen,
                                        // titled with the tag's name.
                                        TagGoodsAty.start( mContext, tag.getId(), tag.getName());
                                    }
                                }
                                return true;
                            }
                        });
                        // Tapping anywhere else on the item row opens the goods detail for that
                        // item's id.
                        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                GoodsDetailAty.startWithGoodsId( mContext, data.getId());
                            }
                        });
                    }

                });
                // Unlike the hot goods row, this "more" link opens the second-level category list,
                // using the block's viewId as the category id.
                holder.moreInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SecondCategoryListAty.start(context,block.getViewId(),block.getName());
                    }
                });
                break;
            case 5: // vertical goods list without a "more" link
                // Type 5 has neither the clientVisablez check nor the empty-data check of type 4,
                // so its bar shows even when the block has no items.
                holder.barLayout.setVisibility(View.VISIBLE);
                holder.recyclerView.setVisibility(View.VISIBLE);
                // The "more" link is hidden because this type sets no click target for it.
                holder.moreInfoLayout.setVisibility(View.GONE);
                holder.titleView.setText(block.getName());
                LinearLayoutManager layoutManager5=new LinearLayoutManager(context);
                layoutManager5.setOrientation(LinearLayoutManager.VERTICAL);
                holder.recyclerView.setLayoutManager(layoutManager5);
                holder.recyclerView.setAdapter(new CommonAdapter<ShopData>(context, R.layout.item_shop_recommend_goods, block.getData()) {
                    @Override
                    protected void convert(ViewHolder viewHolder, ShopData item, int position) {
                        bindData(viewHolder, item, position);
                    }

                    protected void bindData(ViewHolder holder, final ShopData data, int position) {
                        // Item binding matches type 4: split line from the second item on, image,
                        // name, description and currency-prefixed price.
                        holder.setVisible(R.id.id_view_split_line,position>0);
                        Glide.with(mContext).load(data.getImageUrl()).
                                into((ImageView) holder.getView(R.id.id_rec_goods_pic));
                        holder.setText(R.id.id_tv_rec_goods_name,data.getName());
                        holder.setText(R.id.id_tv_rec_goods_des,data.getDesc());
                        holder.setText(R.id.id_tv_rec_goods_price, mContext.getString(R.string.common_currency)+" "+data.getPrice());
                        TagFlowLayout flowLayout = holder.getView(R.id.id_tag_layout);
                        // Same in-place sort as type 4, keeping drawn tag positions aligned with
                        // the positions the click handler looks up.
                        if(data.getTags()!=null){
                            Collections.sort(data.getTags(), new GoodsTagComparator());
                        }

                        flowLayout.setAdapter(new TagAdapter<GoodsTag>(data.getTags()) {
                            @Override
                            public View getView(FlowLayout parent, int position, GoodsTag goodsTag) {
                                return createTagView(parent, position, goodsTag);
                            }

                            public View createTagView(FlowLayout parent, int position, GoodsTag tag) {
                                View view = mInflater.inflate(R.layout.layout_goods_tag, parent, false);
                                ImageView imageView = view.findViewById(R.id.id_iv_tag);
                                Glide.with(mContext).load(tag.getTitleImageUrl()).into(imageView);

                                return view;
                            }
                        });
                        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                            @Override
                            public boolean onTagClick(View view, int position, FlowLayout parent) {
                                List<GoodsTag> tags = data.getTags();
                                // Same guards as type 4: a missing list, an out-of-range position,
                                // a null tag or a non-positive id all leave the tap with no
                                // effect.
                                if(tags!=null&&position<tags.size()){
                                    GoodsTag tag = tags.get(position);
                                    if(tag!=null&&tag.getId()>0){
                                        TagGoodsAty.start(mContext, tag.getId(), tag.getName());
                                    }
                                }
                                return true;
                            }
                        });
                        // The row tap goes to goods detail by the item's id, the same as type 4.
                        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                GoodsDetailAty.startWithGoodsId(mContext, data.getId());
                            }
                        });
                    }

                });
                break;
        }

    }

    @Override
    public int getItemCount() {
        // A null block list counts as zero rows rather than failing.
        return blocks != null ? blocks.size() : 0;
    }


    /**
     * An inner class, so each holder keeps a reference to its adapter. It caches the row's four
     * views once per inflation, so each bind reuses them without calling findViewById again.
     */
    class ShopBlockViewHolder extends RecyclerView.ViewHolder {

        private View barLayout;
        private View moreInfoLayout;
        private TextView titleView;
        private RecyclerView recyclerView;

        public ShopBlockViewHolder(View itemView) {
            super(itemView);
            // The lookups rely on item_shop containing these ids; a missing id leaves the field
            // null and the first bind that touches it fails.
            this.titleView = itemView.findViewById(R.id.id_tv_title_a);
            this.barLayout = itemView.findViewById(R.id.id_rl_shop_item_bar);
            this.moreInfoLayout = itemView.findViewById(R.id.id_ll_more_info);
            this.recyclerView = itemView.findViewById(R.id.id_shop_recycler_item);

        }
    }
}
