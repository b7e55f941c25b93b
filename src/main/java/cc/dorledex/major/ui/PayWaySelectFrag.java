/*
 * Bottom-sheet dialog for choosing a payment method. newInstance packs the offered method names, a
 * preselected method and a place tag into arguments, and onCreate unpacks them. onCreateDialog
 * builds the window, then calls setupWayList before setupPlaceButtons, which depends on the
 * confirm button found by the first. The list keeps only names from a fixed supported set, in the
 * order of a JSON array saved under pay_way_order when one exists. In the store place a tap
 * reports the choice at once and closes; in the VIP place a tap only marks and stores it, and the
 * confirm button reports it to the WaySelectListener.
 */
package cc.dorledex.major.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cc.dorledex.major.R;
import cc.dorledex.major.adapter.PayWayAdp;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.PayWay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 支付方式选择的弹层
 */

public class PayWaySelectFrag extends DialogFragment implements AdapterView.OnItemClickListener {
    public static final String PLACE_STORE = "place_store";
    public static final String PLACE_VIP = "place_vip";
    private static final String TAG = PayWaySelectFrag.class.getSimpleName();
    private static String ARG_PAY_WAYS = "payListTag";
    private static String ARG_SELECTED_WAY = "selectedWay";
    private static String ARG_PLACE = "argPlace";
    /**
     * payWayNames holds the raw names from the arguments; payWays is the filtered, ordered list
     * the adapter shows, and list positions index into it.
     */
    private ArrayList<String> payWayNames = new ArrayList<>();
    private List<PayWay> payWays = new ArrayList<>();
    /**
     * Replaced from the arguments in onCreate, where it can become null; setupWayList treats null
     * like empty.
     */
    private String selectedWay = "";
    private PayWayAdp payWayAdapter;
    /**
     * An empty or unmatched place leaves both buttons as laid out and makes item taps only move
     * the highlight.
     */
    private String place = "";
    private WaySelectListener listener;
    private Button confirmButton;
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 回调选择的名字
            if (listener != null) {
                // Reports the adapter's current selection with an empty display name, unlike the
                // store path, which passes the display name.
                listener.onPayWaySelected(payWayAdapter.getSelectWayName(), "");
            }
            dismiss();
        }
    };

    public static PayWaySelectFrag newInstance(ArrayList<String> payWays, String selectedWay, String place) {
        Logger.logError(TAG,"payWays:" + payWays);
        Bundle args = new Bundle();
        // Stored as Serializable, so the list arrives back as the same ArrayList type that
        // onCreate casts to.
        args.putSerializable(ARG_PAY_WAYS, payWays);
        args.putString(ARG_SELECTED_WAY, selectedWay);
        args.putString(ARG_PLACE, place);
        PayWaySelectFrag fragment = new PayWaySelectFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> names = (ArrayList<String>) args.getSerializable(ARG_PAY_WAYS);
            if (names != null) {
                payWayNames.addAll(names);
            }
            selectedWay = args.getString(ARG_SELECTED_WAY);
            place = args.getString(ARG_PLACE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.frag_select_pay_way);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // setupWayList must run first because it assigns confirmButton, which setupPlaceButtons
        // uses.
        setupWayList(dialog);
        setupPlaceButtons(dialog, place);

        return dialog;
    }

    private void setupWayList(Dialog dialog) {
        ListView listView = dialog.findViewById(R.id.id_lv_pay_way);
        confirmButton = dialog.findViewById(R.id.id_btn_confirm_buy);

        listView.setOnItemClickListener(this);

        // Only these five names are accepted; each incoming name is upper-cased before matching,
        // so 'paypal' counts while unknown or empty names are dropped.
        List<String> originPayWays = Arrays.asList("ALIPAY", "PAYPAL", "WEIXIN", "PAYPAL_CREDIT", "GOOGLE");
        List<String> localPayWays = new ArrayList<>();

        if (payWayNames.size() > 0) {
            for (String payWayName : payWayNames) {
                //数据非空判断
                if (TextUtils.isEmpty(payWayName)) {
                    continue;
                }

                String name = payWayName.toUpperCase();
                //判断是否得到的支持支持的支付方式
                if (originPayWays.contains(name)) {
                    localPayWays.add(name);
                }
            }
        }

        //获取本地保存的支付方式
        String orderJson = Utils.getStringPreference(getContext(), "pay_way_order", "");
        Logger.logError(TAG,"本地存储顺序：" + orderJson);
        List<String> localOrders = null;
        if (!TextUtils.isEmpty(orderJson)) {
            localOrders = JsonUtils.jsonToList(orderJson, String[].class);
        }

        // A saved order decides both order and membership: supported names missing from it are not
        // shown, and a repeated name is listed twice. Example: offered ALIPAY, PAYPAL, GOOGLE with
        // saved ["google","alipay"] gives GOOGLE then ALIPAY.
        if (localOrders != null && localOrders.size() > 0) {
            for (String localOrder : localOrders) {
                if (TextUtils.isEmpty(localOrder)) {
                    continue;
                }
                String order = localOrder.toUpperCase();
                if (!localPayWays.contains(order)) {
                    continue;
                }
                PayWay payWay = new PayWay();
                payWay.setName(order);
                payWay.setDisplayName(Utils.getPayDisplayName(payWay.getName()));
                payWay.setLogoResId(Utils.getPayLogoRes(payWay.getName()));
                payWays.add(payWay);
            }
        } else {
            // Without a saved order the filtered names keep the order they arrived in, duplicates
            // included.
            for (String localPayWay : localPayWays) {
                if (TextUtils.isEmpty(localPayWay)) {
                    continue;
                }
                PayWay payWay = new PayWay();
                payWay.setName(localPayWay);
                payWay.setDisplayName(Utils.getPayDisplayName(payWay.getName()));
                payWay.setLogoResId(Utils.getPayLogoRes(payWay.getName()));
                payWays.add(payWay);
            }
        }
        Logger.logError(TAG,"way List:" + payWays);
        //准备支付方式适配器
        payWayAdapter = new PayWayAdp(getContext(), payWays);
        listView.setAdapter(payWayAdapter);

        //设置默认的支付方式
        if (!TextUtils.isEmpty(selectedWay)) {
            payWayAdapter.setSelectWay(selectedWay);
        } else {
            if (payWays.size() > 0) {
                PayWay payWay = payWays.get(0);
                if (payWay != null) {
                    payWayAdapter.setSelectWay(payWay.getName());
                } else {
                    payWayAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setupPlaceButtons(Dialog dialog, String place) {
        // The store place hides cancel and confirm because a tap there already reports the choice;
        // the VIP place shows both and enables confirm.
        if (!TextUtils.isEmpty(place)) {
            View cancelIcon = dialog.findViewById(R.id.id_iv_cancel_select);
            if (PLACE_STORE.equalsIgnoreCase(place)) {
                cancelIcon.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            } else if (PLACE_VIP.equalsIgnoreCase(place)) {
                cancelIcon.setVisibility(View.VISIBLE);
                cancelIcon.setOnClickListener(cancelClickListener);
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(confirmClickListener);
                confirmButton.setClickable(true);
                confirmButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cl3ebfa6));
            }
        }
    }

    public void setOnWaySelectedListener(WaySelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against positions outside payWays, such as header or footer rows.
        if (position >= 0 && position < payWays.size()) {
            PayWay way = payWays.get(position);
            payWayAdapter.setSelectWay(way.getName());
            if (PLACE_STORE.equalsIgnoreCase(place)) {
                if (this.listener != null) {
                    this.listener.onPayWaySelected(way.getName(), way.getDisplayName());
                }
                dismiss();
            } else if (PLACE_VIP.equalsIgnoreCase(place)) {
                payWayAdapter.setSelectWay(way.getName());
                // The VIP choice is saved under buy_vip_select_way right away, before confirm, so
                // closing the dialog with cancel keeps the saved value.
                Utils.setStringPreference(getContext(), "buy_vip_select_way", way.getName());
                confirmButton.setClickable(true);
                confirmButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cl3ebfa6));
            }
        }
    }

    /**
     * Called with the method name and its display name; the confirm button passes an empty display
     * name.
     */
    public interface WaySelectListener {
        public void onPayWaySelected(String payName, String displayName);
    }
}
