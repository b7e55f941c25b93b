/*
 * Binds VPN line entries to swipeable rows. Each row shows the line's name in the device language,
 * a free or VIP icon, a pinned state and a signal icon. getView reuses a holder kept in the row's
 * tag and passes row clicks and pin-button clicks, by position, to the ItemEventListener. When the
 * "auto_select_tab" preference is "TabUser", the line returned by Utils.getSelectedLine gets a
 * highlighted background. setSignalPic picks a three-level signal image from the line's rank
 * compared with the list size, and shows a progress bar while no test result exists.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.entity.VpnLineName;
import cc.dorledex.major.view.swipemenu.SwipeMenuLayout;

import java.util.List;

public class LinesLVAdapter extends BaseAdapter {
	private static final String TAG = LinesLVAdapter.class.getSimpleName();

	private List<VpnLine> mData = null;
	private Context context = null;
	private ItemEventListener mItemEvent;

	/**
	 * Callbacks receive the adapter position, which indexes getItem only while the list is
	 * unchanged.
	 */
	public interface ItemEventListener {
		void onStickClick(View view, int position);

		void onItemClick(View view, int position);
	}

	public LinesLVAdapter(Context pContext, List<VpnLine> pData, ItemEventListener pItemEvent) {
		mData = pData;
		context = pContext;
		mItemEvent = pItemEvent;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks for no rows.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public VpnLine getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup viewGroup) {
		LineViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new LineViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(context);
			view = mInflater.inflate(R.layout.item_swipe_lines, viewGroup, false);
			viewHolder.swipeLayout = view.findViewById(R.id.id_swipe_lines_view);
			viewHolder.stickButton = view.findViewById(R.id.line_stick_btn);

			viewHolder.itemLayout = view.findViewById(R.id.id_item_ll_lines);
			viewHolder.address = view.findViewById(R.id.select_service_item_address);
			viewHolder.vpnImage = view.findViewById(R.id.is_vpn_img);
			viewHolder.progress = view.findViewById(R.id.load_data_progress);
			viewHolder.signalImage = view.findViewById(R.id.id_iv_line_signal);
			viewHolder.briefDes = view.findViewById(R.id.id_line_brief_des);
			viewHolder.stickArrow = view.findViewById(R.id.id_iv_stick_arrow);

			view.setTag(viewHolder);
		} else {
			viewHolder = (LineViewHolder) view.getTag();
		}
		// getLineName() must not return null, because the loop iterates it directly. When several
		// names match the language code, the last one wins.
		VpnLine lineItem = getItem(position);
		List<VpnLineName> lineNames = lineItem.getLineName();
		for (VpnLineName name : lineNames) {
			Logger.logError("------->", Utils.getLanguageCode(context));
			if (Utils.getLanguageCode(context).equals(name.getLanguage())) {
				viewHolder.address.setText(name.getName());
			}
		}
		// The highlight is applied only when the tab preference equals "TabUser", ignoring case.
		// The preference defaults to "TabChina". In any other tab the background is left as it
		// was.
		if ("TabUser".equalsIgnoreCase(Utils.getStringPreference(context, "auto_select_tab", "TabChina"))) {
			VpnLine selectLine = Utils.getSelectedLine(context);
			if (selectLine!=null&&selectLine.equals(lineItem)) {
				viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.common_bg_color));
			} else {
				viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			}
		}

		// Mode 0 shows the free icon and mode 1 the VIP icon. Any other mode leaves the icon
		// unchanged.
		if (lineItem.getMode() == 0) {
			viewHolder.vpnImage.setImageResource(R.drawable.free_line_img);
		} else if (lineItem.getMode() == 1) {
			viewHolder.vpnImage.setImageResource(R.drawable.vip_line_img);
		}
		// The brief description is hidden on every bind.
		viewHolder.briefDes.setVisibility(View.GONE);
		// A favorite value above zero marks the line as pinned: the arrow shows and the button
		// offers to unpin on cl1cba9b. Otherwise the arrow is hidden and the button offers to pin
		// on clb5b5b5.
		if (lineItem.getFavorite() > 0) {
			viewHolder.stickArrow.setVisibility(View.VISIBLE);
			viewHolder.stickButton.setText(context.getString(R.string.line_unstick));
			viewHolder.stickButton.setBackgroundColor(ContextCompat.getColor(context, R.color.cl1cba9b));
			viewHolder.stickButton.setTextColor(ContextCompat.getColor(context, R.color.white));
		} else {
			viewHolder.stickArrow.setVisibility(View.GONE);
			viewHolder.stickButton.setText(context.getString(R.string.line_stick));
			viewHolder.stickButton.setBackgroundColor(ContextCompat.getColor(context, R.color.clb5b5b5));
			viewHolder.stickButton.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		setSignalPic(lineItem, viewHolder);

		// The listeners are set on every bind so they report this call's position, not the
		// position the recycled row had before.
		viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemEvent != null) {
					mItemEvent.onItemClick(v, position);
				}
			}
		});

		// A final copy of the holder lets the anonymous listener close this row's swipe menu
		// before the pin callback runs.
		final LineViewHolder clickHolder = viewHolder;
		viewHolder.stickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickHolder.swipeLayout.quickClose();
				if (mItemEvent != null) {
					mItemEvent.onStickClick(v, position);
				}
			}
		});
		return view;
	}

	private class LineViewHolder {
		private LinearLayout itemLayout;
		private TextView address;
		private ImageView vpnImage;
		private ProgressBar progress;
		private ImageView signalImage;
		private SwipeMenuLayout swipeLayout;
		private TextView briefDes;
		private TextView stickButton;
		private ImageView stickArrow;
	}

	/**
	 * The line's signal rank is compared with fractions of the list size plus one. Example: 9
	 * lines give serverCount 10, so a rank of 0 to 2 shows delay_signal_a, 3 to 6 shows
	 * delay_signal_b, and 7 or more shows delay_signal_c.
	 */
	private void setSignalPic(VpnLine line, LineViewHolder holder){
		if (mData != null && mData.size() > 0 && line != null) {
			int signalNo = line.getClientSignal();
			String ping = line.getClientTestSpeed();
			// A test-speed text that contains "P" counts as a finished result, and the icon
			// replaces the progress bar. Without one, the progress bar shows instead.
			if(ping!=null && ping.contains("P")){
				holder.progress.setVisibility(View.GONE);
				holder.signalImage.setVisibility(View.VISIBLE);
				// The last character is cut off. The text before it either equals the fixed marker
				// checked below, which gives the no-signal icon, or leads to a rank-based icon.
				String numberStr = ping.substring(0, ping.length() - 1);
				if(!numberStr.equalsIgnoreCase("超时")){
					int serverCount = mData.size()+1;
					if (signalNo <= serverCount*.2) {
						holder.signalImage.setImageResource(R.drawable.delay_signal_a);
					} else if (signalNo > serverCount*.2 && signalNo < serverCount*.7) {
						holder.signalImage.setImageResource(R.drawable.delay_signal_b);
					} else {
						holder.signalImage.setImageResource(R.drawable.delay_signal_c);
					}
				}else{
					holder.signalImage.setImageResource(R.drawable.delay_signal_no);
				}
			}else{
				holder.progress.setVisibility(View.VISIBLE);
				holder.signalImage.setVisibility(View.GONE);
			}
		}
	}
}
