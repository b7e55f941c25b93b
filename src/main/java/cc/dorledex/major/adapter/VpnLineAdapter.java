/*
 * Shows a list of VPN lines in a RecyclerView, one row per line, with its English name, a free or
 * VIP badge, a signal or loading indicator, a group icon loaded over the network and, on the
 * TabUser tab, a checked mark. Both RecyclerView callbacks hand off to public inflate and bind
 * methods, which read the shared line list and app preferences. The signal icon is picked from the
 * line's rank against the list size, not from its measured delay text. Row clicks go to an
 * optional listener registered through setListener.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.entity.VpnLineName;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import java.util.List;

public class VpnLineAdapter extends RecyclerView.Adapter<VpnLineAdapter.LineViewHolder> {

    /**
     * Kept by reference and not copied, so the caller's list is what the rows show; may be null,
     * which getItemCount treats as an empty list.
     */
    private List<VpnLine> lines;
    private Context context;
    /**
     * Stays null until setListener is called; while it is null, row clicks do nothing.
     */
    private OnItemClickListener listener;

    public VpnLineAdapter(Context context, List<VpnLine> lines) {
        this.lines = lines;
        this.context = context;
    }

    @Override
    public LineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final LineViewHolder holder, int position) {
        bindLineViewHolder(holder, position);
    }

    /**
     * Inflates with a null parent, so the row root's own layout_* attributes are not applied and
     * the RecyclerView gives it default layout params.
     */
    public LineViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vpn_line, null);
        return new LineViewHolder(view);
    }

    /**
     * Fills one recycled holder from the line at its adapter position, resetting only the views
     * whose case is handled below.
     */
    public void bindLineViewHolder(final LineViewHolder holder, int position) {
        //适配器位置与列表下标相差 1
        final VpnLine line = lines.get(holder.getAdapterPosition() - 1);
        // Uses the first name entry whose language is "en"; if there is none, the text view keeps
        // whatever an earlier binding set.
        for (VpnLineName lineName : line.getLineName()) {
            if ("en".equals(lineName.getLanguage())) {
                holder.nameText.setText(lineName.getName());
                break;
            }
        }

        // The tab preference is read again on every bind, defaulting to "TabChina"; the checked
        // mark is only set when it equals "TabUser", ignoring case.
        final String tabName = Utils.getStringPreference(context, "auto_select_tab", "TabChina");
        if ("TabUser".equalsIgnoreCase(tabName)) {
            VpnLine selectedLine = Utils.getSelectedLine(context);

            // Matching relies on VpnLine.equals against the line stored as selected.
            if (selectedLine != null && selectedLine.equals(line)) {
                holder.checkedIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.line_checked));
            } else {
                holder.checkedIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.line_unchecked));
            }
        }

        // Mode 0 gets the free badge and mode 1 the VIP badge; any other mode leaves the text
        // view's compound drawables as they were.
        if (line.getMode() == 0) {
            setEndDrawable(holder.nameText, R.drawable.free_line_img);
        } else if (line.getMode() == 1) {
            setEndDrawable(holder.nameText, R.drawable.vip_line_img);
        }

        //反映信号强度
        updateSignal(line, holder);
        // A new listener is set on each bind: it captures this binding's line but reads the
        // holder's adapter position when the click happens.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition(), line);
                }
            }
        });

        // A null or empty URL skips the load, so the icon keeps its earlier image; a failure
        // thrown while starting the Glide load is only logged.
        String url = line.getClientGroupImgUrlZ();
        if (!TextUtils.isEmpty(url)) {
            try {
                // Loading from remote
                Glide.with(context)
                        .load(url).into(holder.iconGroup);
            } catch (Exception e) {
                Logger.logError(VpnLineAdapter.class.getSimpleName(), "load error");
            }
        }
    }

    @Override
    public int getItemCount() {
        return lines != null ? lines.size() : 0;
    }

    class LineViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconGroup;
        private TextView nameText;
        private ImageView signalIcon;
        private LottieAnimationView loadingView;
        private ImageView checkedIcon;
        private View itemLayout;

        LineViewHolder(View convertView) {
            super(convertView);
            iconGroup = convertView.findViewById(R.id.id_iv_line_group);
            nameText = convertView.findViewById(R.id.id_tv_line_name);
            signalIcon = convertView.findViewById(R.id.id_iv_line_signal);
            loadingView = convertView.findViewById(R.id.load_data_progress);
            checkedIcon = convertView.findViewById(R.id.id_iv_line_checked);
            itemLayout = convertView.findViewById(R.id.id_item_ll_line);
        }
    }

    /**
     * Uses position directly as the list index and returns null when the list is null or empty or
     * the position is at or past its end.
     */
    public VpnLine getLine(int position) {
        if (lines == null || lines.size() <= 0 || position >= lines.size()) {
            return null;
        }

        return lines.get(position);
    }

    /**
     * Picks between the loading animation and a signal icon; returns without touching the views
     * when the list is null or empty or the line is null.
     */
    private void updateSignal(VpnLine line, LineViewHolder holder) {
        if (lines == null || lines.size() <= 0 || line == null) {
            return;
        }

        int signalNo = line.getClientSignal();
        String clientTestSpeed = line.getClientTestSpeed();
        // A speed string containing "P" counts as a finished delay test; anything else, including
        // null, keeps the loading animation visible.
        if (clientTestSpeed != null && clientTestSpeed.contains("P")) {
            // 这里是表示已经测试完延时了，正在显示延时
            holder.loadingView.setVisibility(View.GONE);
            holder.signalIcon.setVisibility(View.VISIBLE);
            // Drops the last character before comparing, so "超时P" becomes "超时" (timeout) and shows
            // the no-signal icon; otherwise the text is not parsed, and the icon comes from
            // signalNo alone.
            String tempStr = clientTestSpeed.substring(0, clientTestSpeed.length() - 1);
            if (tempStr.equalsIgnoreCase("超时")) {
                holder.signalIcon.setImageResource(R.drawable.delay_signal_no);
            } else {
                // Rank buckets use the list size plus one. With 9 lines, count is 10: signalNo 0–2
                // gives a, 3–6 gives b, and 7 and above gives c.
                int count = lines.size() + 1;
                if (signalNo <= count * 0.2) {
                    holder.signalIcon.setImageResource(R.drawable.delay_signal_a);
                } else if (signalNo > count * 0.2 && signalNo < count * 0.7) {
                    holder.signalIcon.setImageResource(R.drawable.delay_signal_b);
                } else {
                    holder.signalIcon.setImageResource(R.drawable.delay_signal_c);
                }
            }
        } else {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.signalIcon.setVisibility(View.GONE);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, VpnLine line);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * setCompoundDrawables draws at the bounds it is given, so the badge is fixed at 34 by 14 dp;
     * the start, top and bottom drawables are cleared.
     */
    private void setEndDrawable(TextView tv, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);

        int width = DeviceUtil.dpToPx(context, 34.0F);
        int height = DeviceUtil.dpToPx(context, 14.0F);
        drawable.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, drawable, null);
    }
}
