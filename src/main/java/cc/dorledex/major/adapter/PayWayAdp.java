/*
 * Shows the payment ways as list rows, each with a logo, a display name, a selected or unselected
 * marker and a fee line. setSelectWay stores the chosen way's name and redraws the list. getView
 * then compares that name with each way's getName, ignoring case, to pick the marker drawable for
 * the row. Rows are recycled through a holder kept in the row view's tag, so the views are looked
 * up only when a row is inflated.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.entity.PayWay;

import java.util.List;

public class PayWayAdp extends BaseAdapter {
    private static final String TAG = PayWayAdp.class.getSimpleName();
    private Context mContext;
    /**
     * Name of the chosen way, matched against PayWay.getName ignoring case; while it is null or
     * empty, every row gets the unselected marker.
     */
    private String mSelectedWayName;
    private List<PayWay> mDatas;

    public PayWayAdp(Context context, List<PayWay> data) {
        this.mContext = context;
        this.mDatas = data;
    }

    @Override
    public int getCount() {
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public PayWay getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PayWayViewHolder holder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_pay_way, null);
            holder = new PayWayViewHolder();
            holder.logoView = view.findViewById(R.id.item_pay_way_logo);
            holder.nameView = view.findViewById(R.id.item_pay_way_name);
            holder.selectedView = view.findViewById(R.id.item_pay_selected);
            holder.descView = view.findViewById(R.id.id_tv_pay_desc);
            view.setTag(holder);
        } else {
            holder = (PayWayViewHolder) view.getTag();
        }
        PayWay way = getItem(position);
        holder.nameView.setText(way.getDisplayName());
        if (!TextUtils.isEmpty(mSelectedWayName)) {
            if (mSelectedWayName.equalsIgnoreCase(way.getName())) {
                holder.selectedView.setBackgroundResource(R.drawable.pic_pay_way_selected);
            } else {
                holder.selectedView.setBackgroundResource(R.drawable.pic_pay_way_unselected);
            }
        } else {
            holder.selectedView.setBackgroundResource(R.drawable.pic_pay_way_unselected);
        }
        // Only a positive resource id is applied as the logo background; zero or less leaves the
        // logo view's background unchanged.
        int resId = way.getLogoResId();
        if (resId > 0) {
            holder.logoView.setBackgroundResource(resId);
        }

        // For ratio "1%" and extra "2" the line reads the fee label, "1%+", the currency string, a
        // space and "2"; a null ratio is shown as "0%" and a null extra as "0".
        holder.descView.setText("手续费".concat(way.getRatio() == null ? "0%" : way.getRatio()).concat("+")
                .concat(mContext.getString(R.string.common_currency)).concat(" ")
                .concat(way.getExtra() != null ? way.getExtra() : "0"));
        return view;
    }

    class PayWayViewHolder {
        private ImageView logoView;
        private TextView nameView;
        private ImageView selectedView;
        private TextView descView;
    }

    /**
     * notifyDataSetChanged makes every visible row run getView again, which re-picks its marker
     * against the new name.
     */
    public void setSelectWay(String way) {
        mSelectedWayName = way;
        Logger.logError(TAG, "selected Way Name:" + mSelectedWayName);
        notifyDataSetChanged();
    }

    public String getSelectWayName() {
        return mSelectedWayName;
    }
}
