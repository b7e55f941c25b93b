/*
 * Shows one coupon list for a given type and status, loaded in pages of 50, with pull-down to
 * reload and pull-up for the next page. Every request goes through request, which calls ServerApi
 * on a worker thread and posts the reply to handler. The reply's what holds the request kind, arg1
 * the status and arg2 the page number or coupon position. handler turns network errors, token
 * expiry and server errors into toasts or callbacks, then updates the list, removes a used coupon
 * or shares a gift link. The host activity, if it implements TicketCallback, hears about count
 * changes, token expiry and when to refresh user info.
 */
package cc.dorledex.major.ui.mytickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cc.dorledex.major.BaseFragment;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.TicketsLVAdapter;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Coupon;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayout;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一种状态的优惠券列表：从服务器分页获取，未使用的券可立即使用或转赠
 */
public class TicketsListFragment extends BaseFragment implements TicketsLVAdapter.OnCouponClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String PARAM_TYPE = "param_ticket_type";
    private static final String PARAM_STATUS = "param_ticket_status";

    /**
     * Request kinds for handler's switch; the values only need to differ.
     */
    private static final int MSG_LIST = 0x101;
    private static final int MSG_USE = 0x102;
    private static final int MSG_GIFT = 0x103;

    /**
     * Sent to the server as the page size and also used as the threshold: a full page of 50
     * enables pulling up for more.
     */
    private static final int PAGE_SIZE = 50;

    // 列表类型，请求时带给服务器，也是回调 onTicketCountChanged 的 index
    private int ticketType;
    // 券状态：0 未使用，1 已使用，-1 已失效
    private int status;
    /**
     * Last page that returned coupons; pull-up asks for page + 1.
     */
    private int page = 1;

    /**
     * Shared by reference with TicketsLVAdapter, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<Coupon> coupons = new ArrayList<>();
    private TicketsLVAdapter ticketsAdapter;
    private SwipyRefreshLayout refreshLayout;
    private AppMessage progressMessage = new AppMessage();
    /**
     * Null when the host doesn't implement TicketCallback; every use checks for that.
     */
    private TicketCallback callback;

    /**
     * 宿主 Activity 实现
     */
    public interface TicketCallback {
        // 登录失效
        void onTokenInvalid();

        // 券使用后需要刷新用户信息（VIP 时间）
        void onRefreshRequested();

        /**
         * index is this fragment's ticketType, and count is the number of coupons loaded so far,
         * not a server total.
         */
        void onTicketCountChanged(int index, int count);
    }

    /**
     * Passes type and status as fragment arguments, so they are restored when the system recreates
     * the fragment.
     */
    public static TicketsListFragment newInstance(int ticketType, int status) {
        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, ticketType);
        args.putInt(PARAM_STATUS, status);
        TicketsListFragment fragment = new TicketsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketCallback) {
            callback = (TicketCallback) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments both stay 0, so the list asks for type 0 with status 0 (unused).
        if (bundle != null) {
            ticketType = bundle.getInt(PARAM_TYPE);
            status = bundle.getInt(PARAM_STATUS);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_tickets_list;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.id_swipe_tickets_list);
        ListView listView = view.findViewById(R.id.id_lv_tickets);
        listView.setEmptyView(view.findViewById(R.id.id_tv_tickets_empty));
        ticketsAdapter = new TicketsLVAdapter(activity, coupons, ticketType, status, false, this);
        listView.setAdapter(ticketsAdapter);
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pull-up asks for the page after the last one that returned coupons; pull-down
                // restarts at page 1.
                loadCoupons(direction == SwipyRefreshLayoutDirection.BOTTOM ? page + 1 : 1);
            }
        });
        // Shows the spinner for the first load; handler turns it off on any reply.
        refreshLayout.setRefreshing(true);
        loadCoupons(1);
    }

    @Override
    protected void lazyLoad(boolean isVisibleToUser) {

    }

    /**
     * Fields every request carries: user id, token, language and a timestamp, built fresh each
     * time so the timestamp is current.
     */
    private Map<String, Object> baseParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(activity));
        params.put("token", UserSession.getInstance().getToken(activity));
        params.put("lang", Utils.getLanguageCode(activity));
        params.put("time", TimeUtils.formatCurrentTimestamp());
        return params;
    }

    private void loadCoupons(final int pageNum) {
        final Map<String, Object> params = baseParams();
        params.put("type", ticketType);
        params.put("status", status);
        params.put("page", pageNum);
        params.put("pageSize", PAGE_SIZE);
        // pageNum rides in arg2 so handler knows whether to replace or append and which page to
        // record.
        request(ServicePath.UrlTypeEnum.CouponList, params, MSG_LIST, pageNum);
    }

    /**
     * 在后台线程请求，结果交给 handler：what 为请求类型，arg1 为状态（257 网络错误），arg2 为页码或券位置
     */
    private void request(final ServicePath.UrlTypeEnum type, final Map<String, Object> params, final int what, final int arg2) {
        final Context context = activity.getApplicationContext();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ServiceData data = new ServerApi().requestService(context, type, params);
                // A null response becomes status 257 with a null obj; every other status comes
                // from the server.
                Message msg = handler.obtainMessage(what, data == null ? 257 : data.getStatus(), arg2, data);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Created on the main thread, so replies are handled on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Replies that arrive after the fragment is detached are dropped before any view is
            // touched.
            if (!isAdded()) {
                return true;
            }
            // Any reply, success or not, ends both the pull spinner and the progress dialog.
            refreshLayout.setRefreshing(false);
            progressMessage.cancelProgress();
            ServiceData data = (ServiceData) msg.obj;
            // Checked before data is read, because data is null in this case.
            if (msg.arg1 == 257) {
                ToastUtil.show(activity, R.string.common_bad_net);
                return true;
            }
            // Status -5 goes to the host as token expiry, with no toast.
            if (msg.arg1 == -5) {
                if (callback != null) {
                    callback.onTokenInvalid();
                }
                return true;
            }
            // Any status other than 1, or missing fields, shows the server's msg or a generic
            // error and leaves the list unchanged.
            if (msg.arg1 != 1 || data.getFields() == null) {
                if (!TextUtils.isEmpty(data.getMsg())) {
                    ToastUtil.show(activity, data.getMsg());
                } else {
                    ToastUtil.show(activity, R.string.common_bad_server);
                }
                return true;
            }
            switch (msg.what) {
                case MSG_LIST:
                    List<Coupon> newCoupons = data.getFields().getCoupons();
                    // 第一页替换列表，之后的页追加；不满一页时不再上拉加载
                    if (msg.arg2 == 1) {
                        // Page 1 replaces the list; pulling up for page 2 and getting 20 coupons
                        // appends them, records page 2 and turns pull-up off.
                        coupons.clear();
                    }
                    // An empty page leaves page unchanged, so the next pull-up asks for the same
                    // number again.
                    if (newCoupons != null && newCoupons.size() > 0) {
                        page = msg.arg2;
                        coupons.addAll(newCoupons);
                    }
                    // Pull-up stays available only after a full page: 50 results allow BOTH, while
                    // 49 or none allow only TOP.
                    refreshLayout.setDirection(newCoupons != null && newCoupons.size() >= PAGE_SIZE
                            ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);
                    ticketsAdapter.notifyDataSetChanged();
                    notifyCount();
                    break;
                case MSG_USE:
                    ToastUtil.show(activity, TextUtils.isEmpty(data.getMsg()) ? getString(R.string.tickets_use_success) : data.getMsg());
                    // Removes the row only if that index still exists in the list.
                    if (msg.arg2 < coupons.size()) {
                        coupons.remove(msg.arg2);
                    }
                    ticketsAdapter.notifyDataSetChanged();
                    notifyCount();
                    if (callback != null) {
                        callback.onRefreshRequested();
                    }
                    break;
                case MSG_GIFT:
                    // 转赠：把领取地址分享出去
                    String url = data.getFields().getUrl();
                    if (TextUtils.isEmpty(url)) {
                        ToastUtil.show(activity, R.string.invite_friend_share_faile);
                        break;
                    }
                    // Shared as plain text: the server's msg, a space, then the url, or just the
                    // url when msg is empty.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(data.getMsg()) ? "" : data.getMsg() + " ") + url);
                    startActivity(Intent.createChooser(intent, getString(R.string.tickets_gift_title)));
                    break;
            }
            return true;
        }
    });

    /**
     * Reports the number of loaded coupons under this list's ticketType index.
     */
    private void notifyCount() {
        if (callback != null) {
            callback.onTicketCountChanged(ticketType, coupons.size());
        }
    }

    @Override
    public void onShareClick(Coupon coupon) {
        Map<String, Object> params = baseParams();
        params.put("couponId", coupon.getId());
        progressMessage.showProgress(activity, getString(R.string.common_loading));
        // arg2 is 0 here because the gift reply is not tied to a row.
        request(ServicePath.UrlTypeEnum.GiveCouponGift, params, MSG_GIFT, 0);
    }

    @Override
    public void onUseNowClick(int position) {
        // Positions outside the list are ignored and no request is sent.
        if (position < 0 || position >= coupons.size()) {
            return;
        }
        Map<String, Object> params = baseParams();
        params.put("couponId", coupons.get(position).getId());
        progressMessage.showProgress(activity, getString(R.string.common_loading));
        // The position travels in arg2 so handler can remove that row when the coupon is used.
        request(ServicePath.UrlTypeEnum.UseCoupon, params, MSG_USE, position);
    }
}
