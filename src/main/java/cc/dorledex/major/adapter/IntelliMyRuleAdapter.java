/*
 * Shows one row for each map in the given list, and the row text is that map's "address" entry.
 * getView inflates intelli_my_rule_list_item only when no row can be recycled, and keeps its
 * TextView in a holder stored in the tag, so a reused row only gets its text set again.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.dorledex.major.R;

import java.util.List;
import java.util.Map;

/**
 * Keeps the caller's list by reference. getCount calls size() on it directly, so the list must not
 * be null.
 */
public class IntelliMyRuleAdapter extends BaseAdapter {

	private List<Map<String, String>> mData = null;
	private Context context = null;

	public IntelliMyRuleAdapter(Context pContext, List<Map<String, String>> pData) {
		mData = pData;
		context = pContext;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		RuleViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new RuleViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(context);
			view = mInflater.inflate(R.layout.intelli_my_rule_list_item, viewGroup, false);
			viewHolder.address = view.findViewById(R.id.intelli_rule_item_address);
			view.setTag(viewHolder);
		} else {
			viewHolder = (RuleViewHolder) view.getTag();
		}
		// The address is looked up again on every bind, so a reused row always shows the text for
		// its current position.
		viewHolder.address.setText(mData.get(i).get("address"));
		// An end ellipsis plus single-line mode keeps long addresses to one row.
		viewHolder.address.setEllipsize(TextUtils.TruncateAt.END);
		viewHolder.address.setSingleLine();
		return view;
	}

	private class RuleViewHolder {
		private TextView address;
	}
}
