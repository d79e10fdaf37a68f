package com.velnedor.hiteachclient.interfacedef;

import com.velnedor.hiteachclient.adapter.TextMessageListAdapter;
import com.velnedor.hiteachclient.metadata.TextMessage;

import java.util.List;

/**
 * A client of the classroom server, as the message classes see it.
 */
public interface HiTeachClient {
	int getRosterID();

	TextMessageListAdapter getTextMessageListAdapter(List<TextMessage> messageList);
}
