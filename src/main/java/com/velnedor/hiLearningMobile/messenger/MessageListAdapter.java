/*
 * Supplies a ListView with chat rows built from a list of TextMessage objects, one row per element
 * in list order. getView inflates message_list_item once for each new row, caches its child views
 * in a Holder stored as the view tag, and restyles the row on every call. Inbound messages show
 * the sender name and separator, align to the start and use the inbound background. Outbound ones
 * hide both and align to the end.
 */
package com.velnedor.hiLearningMobile.messenger;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiteachclient.metadata.TextMessage;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Kept by reference, so the count and rows follow whatever the caller's list holds when the
	 * ListView asks.
	 */
	private List<TextMessage> textMessageList;

	public MessageListAdapter(Context context, List<TextMessage> textMessageList) {
		this.context = context;
		this.textMessageList = textMessageList;
	}

	@Override
	public int getCount() {
		return textMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return textMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		TextMessage textMessage = textMessageList.get(position);
		// Recycled rows take their Holder from the tag instead of repeating findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item, null);
			holder = new Holder();
			holder.msgArea = (LinearLayout) convertView.findViewById(R.id.msg_area);
			holder.msgContainer = (LinearLayout) convertView.findViewById(R.id.msg_container);
			holder.msgSeparator = (TextView) convertView.findViewById(R.id.msg_separator);
			holder.sendName = (TextView) convertView.findViewById(R.id.send_name);
			holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
			convertView.setTag(holder);
		}
		else holder = (Holder) convertView.getTag();

		// Both branches set visibility, gravity and background, so a recycled row from the other
		// direction does not keep stale styling.
		if (textMessage.isInBound()) {
			holder.sendName.setVisibility(View.VISIBLE);
			holder.sendName.setText(textMessage.getSenderName());
			holder.msgSeparator.setVisibility(View.VISIBLE);
			holder.msgArea.setGravity(Gravity.START);
			holder.msgContainer.setBackgroundResource(R.drawable.inbound_message_bk);
		} else {
			holder.sendName.setVisibility(View.GONE);
			holder.msgSeparator.setVisibility(View.GONE);
			holder.msgArea.setGravity(Gravity.END);
			holder.msgContainer.setBackgroundResource(R.drawable.outbound_message_bk);
		}
		holder.msgContent.setText(textMessage.getText());
		return convertView;
	}

	private class Holder {
		LinearLayout msgArea, msgContainer;
		TextView msgSeparator, sendName, msgContent;
	}
}
