/*
 * Lists recharge orders, each row showing its order number, status and goods, plus either a pay
 * button with a live countdown or a buy-again button. getView fills the row and shows one goods
 * item in a single layout or several as a horizontal strip of images. setItemStatus then chooses
 * between canPay and cannotPay from the order status, a value read from UserSession and a one-hour
 * window after the order's make time. Countdown timers are kept in a SparseArray keyed by the pay
 * button's hash code, so a reused row cancels its old timer before it gets a new state.
 * cancelAllTimers stops every stored timer; a CountDownTimer keeps ticking and writing to its
 * button until it is cancelled or finishes.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.Order;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 充值的订单
 */
public class RechargeOrderListAdp extends BaseAdapter {
    private static String TAG = RechargeOrderListAdp.class.getSimpleName();
    /**
     * Receives pay, buy-again and order-click actions; each call site checks it for null first.
     */
    private OrderActionCallback mCallBack;
    private OnOrderItemClickListener mItemClickListener;
    private List<Order> mData;
    private Context context;
    /**
     * Running countdowns keyed by payNowButton.hashCode(), so there is one entry per inflated row
     * view; the key follows the reused button, not the order shown in it.
     */
    private SparseArray<CountDownTimer> countDownCounters;
    /**
     * Payment window in milliseconds, compared with System.currentTimeMillis(): 3,600,000 ms is
     * one hour after the order's make time.
     */
    private final long validMin = 3600000L;


    public RechargeOrderListAdp(Context mContext, OrderActionCallback cb, List<Order> data) {
        this.mData = data;
        this.context = mContext;
        this.mCallBack = cb;
        countDownCounters = new SparseArray<CountDownTimer>();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        RechargeOrderViewHolder holder;
        if (convertView == null) {
            holder = new RechargeOrderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recharge_order, parent, false);
            // These two views are hidden only here, at inflation, and nothing shows them again, so
            // recycled rows keep them hidden.
            convertView.findViewById(R.id.id_ll_recharge_goods_price).setVisibility(View.GONE);//充值的不显示价格
            convertView.findViewById(R.id.id_recharge_category_detail).setVisibility(View.GONE);//充值的不显示价类别
            holder.orderListView = convertView.findViewById(R.id.id_view_order_list);//点击订单详情
            holder.goodsLogoView = convertView.findViewById(R.id.id_iv_recharge_logo);
            holder.payNowButton = convertView.findViewById(R.id.id_btn_pay_order_now);
            holder.orderNumView = convertView.findViewById(R.id.id_tv_order_num);
            holder.orderStateView = convertView.findViewById(R.id.id_tv_order_state);
            holder.goodsNameView = convertView.findViewById(R.id.id_recharge_goods_name);
            holder.sumNumView = convertView.findViewById(R.id.id_tv_sum_num);
            holder.buyAgainButton = convertView.findViewById(R.id.id_btn_buy_again);
            //多个商品，显示集合view
            holder.goodsListLayout = convertView.findViewById(R.id.id_rl_recycler);
            holder.goodsRecycler = convertView.findViewById(R.id.id_recycler_goods_list);
            //单个商品
            holder.singleGoodsLayout = convertView.findViewById(R.id.id_layout_single_goods);
            //商品属性
            holder.selectDetailView = convertView.findViewById(R.id.id_order_select_detail);
            //点击跳转
            holder.goodsClickView = convertView.findViewById(R.id.id_view_for_recycler_click);
            convertView.setTag(holder);
        } else {
            holder = (RechargeOrderViewHolder) convertView.getTag();
        }
        final Order order = mData.get(position);
        Logger.logError(TAG, "显示信息：" + order);
        // setItemStatus may later overwrite this text with the canceled string.
        holder.orderStateView.setText(order.getOrderStatusInfo());
        //点击跳转到订单详情
        holder.orderListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onOrderClick(order);
                }
            }
        });
        //设置button的状态
        setItemStatus(holder, order);
        //订单号
        holder.orderNumView.setText(order.getOrderCode());
        // A single item goes to the single-goods layout; two or more go to the horizontal
        // recycler.
        List<Goods> list = order.getGoods();
        // With a null or empty goods list, both goods layouts are hidden, so no goods of an order
        // the row showed before stay on it.
        if (list != null && list.size() > 0) {
            if (list.size() == 1) {
                holder.singleGoodsLayout.setVisibility(View.VISIBLE);
                holder.goodsListLayout.setVisibility(View.GONE);
                //此时集合中只有一项
                Goods goods = list.get(0);
                if (goods != null) {
                    holder.goodsNameView.setText(goods.getName());
                    Glide.with(context).load(goods.getImageUrl()).into(holder.goodsLogoView);
                    holder.selectDetailView.setText(PropertyFormatter.formatGoodsProperties(goods.getProperties()));
                    holder.sumNumView.setText("x" + goods.getCount());
                }
            } else {
                holder.singleGoodsLayout.setVisibility(View.GONE);
                holder.goodsListLayout.setVisibility(View.VISIBLE);
                // A new layout manager and CommonAdapter are built on each bind, tying the
                // recycler to this order's goods; each cell shows only the goods image, loaded by
                // Glide.
                LinearLayoutManager manager = new LinearLayoutManager(context);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.goodsRecycler.setLayoutManager(manager);
                holder.goodsRecycler.setAdapter(
                        new CommonAdapter<Goods>(context, R.layout.item_order_goods, list) {
                            @Override
                            protected void convert(ViewHolder holder, Goods temp, int position) {
                                convertGoods(holder, temp, position);
                            }

                            protected void convertGoods(ViewHolder holder, Goods temp, int position) {
                                Glide.with(context).load(temp.getImageUrl()).into((ImageView) holder.getView(R.id.id_iv_goods_pic));
                            }
                        });
                // With several goods, this view over the recycler opens the order the same way the
                // row's order view does.
                holder.goodsClickView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mCallBack != null) {
                                    mCallBack.onOrderClick(order);
                                }
                            }
                        }
                );
            }
        } else {
            holder.singleGoodsLayout.setVisibility(View.GONE);
            holder.goodsListLayout.setVisibility(View.GONE);
        }

        return convertView;
    }


    private class RechargeOrderViewHolder {
        private TextView orderStateView;//订单状态
        private View orderListView;//点击跳入详情
        private ImageView goodsLogoView;//商品logo
        private TextView goodsNameView;//商品名称

        private TextView selectDetailView;//选择的详情

        private TextView orderNumView;//订单编号
        private TextView sumNumView;//综合
        private TextView payNowButton;//立即支付
        private TextView buyAgainButton;//再次购买

        private View singleGoodsLayout;//只有一个商品
        private RelativeLayout goodsListLayout;//多个商品时候的layout
        private RecyclerView goodsRecycler;//多个商品
        private View goodsClickView;//多个商品跳转事件

    }

    /**
     * Chooses the row's buttons from the order status. Status 1 is payable unless the order counts
     * as canceled (see below). Otherwise it is payable only while the current time lies strictly
     * after the make time and strictly before the make time plus one hour. Statuses 0 and 2 to 13
     * always go to cannotPay. Any other status reaches neither canPay nor cannotPay.
     */
    private void setItemStatus(RechargeOrderViewHolder h, Order order) {
        switch (order.getOrderStatus()) {
            case 1:
                //如果贵族类型是直冲的，而且已经升级，设置为取消状态
                int vipCaId = 0;
                Logger.logError(TAG, "vipCategoryId:" + UserSession.getInstance().getRetryTime());
                Logger.logError(TAG, "goods:" + order.getGoods());
                //直冲status:1 此时是贵族
                if (UserSession.getInstance().getRetryTime() > 0) {
                    List<Goods> goods = order.getGoods();
                    if (goods != null && goods.size() > 0) {
                        for (Goods gd : goods) {
                            if (!gd.isPresent()) {
                                if (gd.getCategoryId() == UserSession.getInstance().getRetryTime()) {
                                    vipCaId = 1;
                                }
                            }
                        }
                    }
                }
                if (vipCaId != 0) {
                    //直冲订单，区别于赠送订单
                    h.orderStateView.setText(context.getString(R.string.order_state_canceled));
                    cannotPay(h, order);
                } else {
                    Logger.logError(TAG, order.getOrderCode() + "leave time:" + (order.getMakeTime() + validMin - System.currentTimeMillis()));
                    // With make time T: at T+10 min the row can pay; at T+61 min, or at any time
                    // before T, it can't.
                    if (System.currentTimeMillis() < order.getMakeTime() + validMin && System.currentTimeMillis() > order.getMakeTime()) {
                        canPay(h, order);
                    } else {
                        //超时不可支付
                        cannotPay(h, order);
                    }
                }
                break;
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                //不能支付
                cannotPay(h, order);
                break;
        }
    }

    //可支付
    private void canPay(final RechargeOrderViewHolder holder, final Order order) {
        // Only one of the two buttons is visible at a time; cannotPay swaps them back.
        holder.payNowButton.setVisibility(View.VISIBLE);
        holder.buyAgainButton.setVisibility(View.GONE);
        holder.payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is checked again when the button is clicked, because the row may have
                // been drawn before the window closed. Here a click exactly at the make time still
                // counts as inside.
                if (System.currentTimeMillis() < order.getMakeTime() + validMin && System.currentTimeMillis() >= order.getMakeTime()) {
                    if (mCallBack != null) {
                        mCallBack.onPay(order);
                    }
                } else {
                    //超时不可支付
                    cannotPay(holder, order);
                }
            }
        });
        // A timer left from an earlier bind of this reused row would keep writing its own
        // countdown into the same button, so it is cancelled before a new one starts.
        final CountDownTimer c = countDownCounters.get(holder.payNowButton.hashCode());
        if (c != null) {
            c.cancel();
        }
        // Remaining window: for an order made 40 minutes ago this is 1,200,000 ms, counted down in
        // 1,000 ms ticks.
        long time = order.getMakeTime() + validMin - System.currentTimeMillis();
        if (time > 0) {
            CountDownTimer timer = new CountDownTimer(time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Resources res = context.getResources();
                    if (millisUntilFinished >= 0) {
                        // The remaining milliseconds are turned into text by
                        // TimeUtils.formatDurationLocalized with the day and hour strings, ":" and
                        // "", then appended to the pay label.
                        String leaveTime = TimeUtils.formatDurationLocalized(millisUntilFinished,
                                res.getString(R.string.time_day),
                                res.getString(R.string.time_hour), ":", "");
                        holder.payNowButton.setText(res.getString(R.string.order_pay).concat(leaveTime));
                    }
                }

                @Override
                public void onFinish() {
                    // When the window runs out, the row switches to buy-again by itself, without
                    // waiting for a rebind.
                    cannotPay(holder, order);
                }
            };
            timer.start();
            // put replaces any entry under this key, so the map holds at most one timer per
            // button.
            countDownCounters.put(holder.payNowButton.hashCode(), timer);
        } else {
            cannotPay(holder, order);
        }
    }

    //不可支付
    private void cannotPay(RechargeOrderViewHolder h, final Order order) {
        // A countdown left from an order this row showed before would bind its order here when
        // it finishes.
        final CountDownTimer c = countDownCounters.get(h.payNowButton.hashCode());
        if (c != null) {
            c.cancel();
        }
        // Hiding the pay button also ends its countdown text, since its timer was cancelled just
        // above.
        h.payNowButton.setVisibility(View.GONE);
        h.buyAgainButton.setVisibility(View.VISIBLE);
        // Buy-again passes the order's goods list to the callback and does nothing when that list
        // is null.
        h.buyAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null && order.getGoods() != null) {
                    mCallBack.onBuyAgain(order.getGoods());
                }
            }
        });
    }


    /**
     * Cancels every stored timer but leaves its entry in the map; a later canPay or cannotPay on
     * the same button cancels and replaces it again.
     */
    public void cancelAllTimers() {
        if (countDownCounters != null) {
            CountDownTimer timer;
            Logger.logError("TAG", "size :  " + countDownCounters.size());
            int c = countDownCounters.size();
            for (int i = 0; i < c; i++) {
                timer = countDownCounters.get(countDownCounters.keyAt(i));
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Actions a row can raise. Within this adapter only onPay, onBuyAgain and onOrderClick are
     * called.
     */
    public interface OrderActionCallback {
        void onPay(Order order);

        void onBuyAgain(List<Goods> goods);

        void onOrderCancel(Order order);

        void onOrderClick(Order order);
    }

    public void setOnOrderItemClickListener(OnOrderItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public interface OnOrderItemClickListener {
        void onItemClick(int position);
    }
}
