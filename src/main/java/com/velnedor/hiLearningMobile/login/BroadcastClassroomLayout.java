/*
 * Full-screen overlay that lists broadcast classrooms over a blurred background. Choosing a row
 * sends that host's IP to the listener and then removes the overlay from its parent; the exit
 * button removes it without sending anything. The listener has to be set before a row is tapped,
 * otherwise row taps are ignored and the overlay stays open.
 */
package com.velnedor.hiLearningMobile.login;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.util.BlurBuilder;
import com.velnedor.network.metadata.HostServiceInfo;

import java.util.List;

public class BroadcastClassroomLayout extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	public interface OnClassroomItemClickedListener {
		void onClassroomItemClicked(String hostIP);
	}

	private List<HostServiceInfo> serviceInfoList;
	private OnClassroomItemClickedListener listener;

	private PercentRelativeLayout blurBackground;
	private ImageView exitButton;
	private ListView classroomListView;

	private String selectedItemHostIP;

	private Context context;

	public BroadcastClassroomLayout(Context context, List<HostServiceInfo> serviceInfoList) {
		super(context);

		// Inflates the layout into this view, so the findViewById calls below search its children.
		inflate(context, R.layout.broadcast_classroom, this);

		this.context = context;
		this.serviceInfoList = serviceInfoList;

		blurBackground = (PercentRelativeLayout) findViewById(R.id.blur_background);
		classroomListView = (ListView) findViewById(R.id.broadcast_classroom);
		exitButton = (ImageView) findViewById(R.id.exit_btn);

		BroadcastClassroomAdapter adapter = new BroadcastClassroomAdapter(getContext(), serviceInfoList);
		classroomListView.setAdapter(adapter);
		classroomListView.setOnItemClickListener(this);
		exitButton.setOnClickListener(this);
		// Built in code, not inflated from XML, so the platform never calls this.
		onFinishInflate();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// With no listener, the tap is ignored and the overlay is not removed.
		if (listener != null) {
			listener.onClassroomItemClicked(serviceInfoList.get(position).getHostIP());

			// The parent is cast to ViewManager, so this view must be attached to a ViewGroup;
			// otherwise getParent returns null and the call below throws.
			ViewManager parentView = (ViewManager) getParent();
			parentView.removeView(this);
		}
	}

	@Override
	public void onClick(View v) {
		ViewManager parentView = (ViewManager) getParent();
		parentView.removeView(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The blurred bitmap is produced from this same view and is then used as its own
		// background.
		blurBackground.setBackground(new BitmapDrawable(context.getResources(), BlurBuilder.blur(blurBackground)));
		int lastRowPosition = classroomListView.getLastVisiblePosition();
		// Bottom padding is cleared when the list has more entries than the last visible index;
		// for example 5 hosts with last visible position 3 gives 5 > 3, so the padding becomes
		// zero.
		if(serviceInfoList.size() > lastRowPosition) {
			classroomListView.setPadding(0,0,0,0);
		}
	}

	public void setClassroomItemClickedListener(OnClassroomItemClickedListener listener) {
		this.listener = listener;
	}
}
