package com.velnedor.hiteachclient.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.velnedor.hiteachclient.metadata.TextMessage;

import java.util.List;

/**
 * A list adapter over the chat messages, for a host that shows them in a plain list.
 */
public class TextMessageListAdapter extends ArrayAdapter<TextMessage> {
	public TextMessageListAdapter(Context context, int layoutResId, List<TextMessage> messageList) {
		super(context, layoutResId, messageList);
	}
}
