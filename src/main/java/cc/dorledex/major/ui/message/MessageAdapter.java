/*
 * Fills message_center_listitem rows from a list of MessageDetail, showing each message's title
 * and creation time. The icon and the title colour mark whether the message has been read. Rows
 * are recycled through a ViewHolder stored in the view's tag, so findViewById runs only when a row
 * is first inflated.
 */
package cc.dorledex.major.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.MessageDetail;

import java.util.List;

/**
 * 消息列表适配器
 * 
 */
public class MessageAdapter extends BaseAdapter {
	
	private List<MessageDetail> data;
	private Context context;

	public MessageAdapter(Context context, List<MessageDetail> data) {
		super();
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Passing the parent with attachToRoot false gives the row layout params from the
			// ListView without adding it, since the ListView adds the row itself.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.message_center_listitem, parent, false);
			viewHolder.titleView = convertView
					.findViewById(R.id.messagecenter_listitem_title);

			viewHolder.timeView = convertView
					.findViewById(R.id.messagecenter_listitem_time);
			
			viewHolder.icon = convertView.findViewById(R.id.messagecenter_listitem_logo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Reads the list passed to the constructor directly, so changes to that list show after
		// notifyDataSetChanged.
		MessageDetail message = this.data.get(position);
		viewHolder.timeView.setText(message.getCreateTime());// 设置时间
		viewHolder.titleView.setText(message.getTitle());

		viewHolder.icon.setImageResource(R.drawable.msg_img_light);// 设置默认图标样式
		
		// Only a read value of 1 counts as read; any other value, including 0, is shown as unread.
		// Both branches set the icon and the title colour, so a recycled row does not keep the
		// previous message's look.
		if (message.getRead() == 1) {
			viewHolder.icon.setImageResource(R.drawable.my_message_pic_gray);
			viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.my_msg_time));
		} else {
			viewHolder.icon.setImageResource(R.drawable.my_message_pic_normal);//设置未读图标
			viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.my_msg_title));
		}

		return convertView;
	}

	class ViewHolder {
		TextView titleView;
		TextView timeView;
		ImageView icon;
	}

}
