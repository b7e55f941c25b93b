/*
 * Lists coupons as rows showing a name, an expiry time, a use condition and a discount, with
 * per-row share and use-now controls and an expandable description. The constructor fixes the
 * ticket type, the status group and whether the list is used to choose a coupon; together these
 * decide which views show and in what colors. selectPosition marks one row with a check view.
 * couponDetailShowMap remembers which rows are expanded, so the state survives rebinds. Clicks go
 * out through OnCouponClickListener.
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
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.entity.Coupon;

import java.util.HashMap;
import java.util.List;

public class TicketsLVAdapter extends BaseAdapter {

    private Context context;

    private List<Coupon> mData;
    /**
     * status 1 and -1 mark used and expired coupons, and 0 marks unused ones. Other values skip the
     * styling below.
     */
    private int status;
    /**
     * Type 3 hides the condition and price views; any other type fills them from the coupon's
     * props.
     */
    private int ticketType;//票的类型
    /**
     * The start value -1 matches no row, so no check view shows until setSelectPosition is called.
     * That setter doesn't redraw; the mark appears on the next bind.
     */
    private int selectPosition = -1;
    /**
     * When true, unused coupons hide both share and use-now.
     */
    private boolean isSelect = false;
    /**
     * Keyed by list position, not by coupon, so a stored expanded state stays with the position
     * even if the list's contents change.
     */
    private HashMap<Integer, Boolean> couponDetailShowMap = new HashMap<>();//点击查看详情


    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    private OnCouponClickListener couponClickListener;

    public TicketsLVAdapter(Context context, List<Coupon> data, int ticketType, int status, boolean isSelect, OnCouponClickListener clickListener) {
        this.mData = data;
        this.context = context;
        this.status = status;
        this.ticketType = ticketType;
        this.isSelect = isSelect;
        this.couponClickListener = clickListener;
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TicketViewHolder holder;
        if (convertView == null) {
            holder = new TicketViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tickets_t, parent, false);
            holder.typeView = convertView.findViewById(R.id.id_coupon_type);
            holder.nameView = convertView.findViewById(R.id.id_coupon_name);
            holder.validTimeView = convertView.findViewById(R.id.id_coupon_valid_time);
            holder.useConditionView = convertView.findViewById(R.id.id_coupon_use_condition);
            holder.discountPriceView = convertView.findViewById(R.id.id_coupon_discount_price);
            holder.priceTypeView = convertView.findViewById(R.id.id_coupon_price_type);
            holder.detailView = convertView.findViewById(R.id.coupon_detail);
            holder.detailPicView = convertView.findViewById(R.id.pic_detail);
            holder.selectView = convertView.findViewById(R.id.id_coupon_select);
            holder.sealView = convertView.findViewById(R.id.id_coupon_seal);
            holder.shareView = convertView.findViewById(R.id.id_coupon_share);
            holder.useNowView = convertView.findViewById(R.id.id_use_now);//确定
            holder.checkDetailView = convertView.findViewById(R.id.coupon_check_detail);//点击查看详情
            convertView.setTag(holder);
        } else {
            holder = (TicketViewHolder) convertView.getTag();
        }
        //选中的
        if (selectPosition == position) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }
        final Coupon coupon = mData.get(position);
        //识别出兑换零钱
        if (ticketType == 3) {
            holder.useConditionView.setVisibility(View.INVISIBLE);
            holder.discountPriceView.setVisibility(View.INVISIBLE);
            holder.priceTypeView.setVisibility(View.INVISIBLE);
        } else {
            // For a reached price of 100, the condition reads "满", the currency unit, "100" and
            // "可用"; adding "" turns the fee into text.
            holder.useConditionView.setText("满" + context.getResources().getString(R.string.currency_unit) + coupon.getProps().getReachedPrice() + "可用");
            holder.discountPriceView.setText(coupon.getProps().getFee() + "");
            holder.useConditionView.setVisibility(View.VISIBLE);
            holder.discountPriceView.setVisibility(View.VISIBLE);
            holder.priceTypeView.setVisibility(View.VISIBLE);
        }
        // Used and expired coupons get the grey text color and no share button; use-now is kept
        // INVISIBLE so it still takes up its space in the layout.
        if (status == 1 || status == -1) {//已使用||已失效
            holder.sealView.setBackgroundResource(status == 1 ? R.drawable.pic_coupon_item_used : R.drawable.pic_coupon_item_invalid);//已使用||已失效
            holder.sealView.setVisibility(View.VISIBLE);
            holder.shareView.setVisibility(View.GONE);//分享按钮不显示
            holder.useNowView.setVisibility(View.INVISIBLE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.cl666666));
            holder.discountPriceView.setTextColor(context.getResources().getColor(R.color.cl666666));
            holder.priceTypeView.setTextColor(context.getResources().getColor(R.color.cl666666));
        } else if (status == 0) {//未使用
            holder.nameView.setTextColor(context.getResources().getColor(R.color.cl333333));
            holder.discountPriceView.setTextColor(context.getResources().getColor(R.color.cl2fc78e));
            holder.priceTypeView.setTextColor(context.getResources().getColor(R.color.cl2fc78e));
            holder.sealView.setVisibility(View.GONE);
            if (isSelect) {//选择票券
                holder.shareView.setVisibility(View.GONE);
                holder.useNowView.setVisibility(View.INVISIBLE);
            } else {//票券列表
                // Giftable values 1 and 2 both show share, and 0 hides it.
                if ((coupon.getGiftable() == 1) || //可转增
                        (coupon.getGiftable() == 2)) {
                    holder.shareView.setVisibility(View.VISIBLE);//分享
                    holder.shareView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {//点击分享
                            if (couponClickListener != null) {
                                couponClickListener.onShareClick(coupon);
                            }
                        }
                    });
                } else if (coupon.getGiftable() == 0) {//不可转增
                    holder.shareView.setVisibility(View.GONE);
                }
            }
        }
        // 印章统一隐藏
        holder.sealView.setVisibility(View.GONE);
        holder.validTimeView.setText(context.getResources().getString(R.string.coupon_expire_time_label) + TimeUtils.formatDateTime(coupon.getExpireTime()));
        holder.typeView.setText("");//类型默认为空
        String couponName = coupon.getTitle();
        // Replaces Chinese time units with English words and drops the voucher suffix: for
        // example, "7天兑换券" becomes "7days ".
        couponName = couponName.replace("天", "days ").replace("小时", "hours ").replace("分钟", "minutes ").replace("兑换券", "");
        holder.nameView.setText(couponName);
        // Passes only the row position to the listener, not the coupon.
        holder.useNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//点击立即使用
                if (couponClickListener != null) {
                    Logger.logError("------>", "     position=" + position);
                    couponClickListener.onUseNowClick(position);
                }
            }
        });
        // Rows with no stored entry start with the detail collapsed; the arrow follows the state.
        if (couponDetailShowMap.containsKey(position)) {
            boolean isShow = couponDetailShowMap.get(position);
            holder.detailView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            holder.detailPicView.setImageResource(isShow ? R.drawable.pic_coupon_item_up : R.drawable.pic_coupon_item_show);
        } else {
            holder.detailView.setVisibility(View.GONE);
            holder.detailPicView.setImageResource(R.drawable.pic_coupon_item_show);
        }
        holder.detailView.setText(coupon.getProps().getDesc());
        holder.checkDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored state and updates this holder's views directly, with no rebind.
                // A row without an entry is collapsed, so its first click expands it and stores
                // true; the next click reads true, collapses it and stores false.
                if (couponDetailShowMap.containsKey(position)) {
                    boolean isShow = couponDetailShowMap.get(position);
                    holder.detailView.setVisibility(isShow ? View.GONE : View.VISIBLE);
                    couponDetailShowMap.put(position, !isShow);
                    holder.detailPicView.setImageResource(isShow ? R.drawable.pic_coupon_item_show : R.drawable.pic_coupon_item_up);//查看详情
                } else {
                    holder.detailView.setVisibility(View.VISIBLE);
                    holder.detailPicView.setImageResource(R.drawable.pic_coupon_item_up);
                    couponDetailShowMap.put(position, true);//查看详情
                }
            }
        });
        return convertView;
    }

    private class TicketViewHolder {
        private TextView typeView;
        private TextView nameView;
        private TextView validTimeView;
        private TextView useConditionView;
        private TextView discountPriceView;
        private TextView priceTypeView;
        private TextView detailView;
        private ImageView selectView;

        private ImageView detailPicView;
        private ImageView sealView;
        private View shareView;
        private View checkDetailView;
        private View useNowView;
    }

    /**
     * onShareClick receives the coupon itself, while onUseNowClick receives only its list
     * position.
     */
    public interface OnCouponClickListener {
        void onShareClick(Coupon coupon);

        void onUseNowClick(int position);
    }


}
