/*
 * Immutable pair of a group's numeric ID and name, shown in ConfigGroupListAdapter's rows.
 */
package com.velnedor.hiteach.metadata;

public class GroupInfo {
	private int groupID;
	private String groupName;

	public GroupInfo(int groupID, String groupName) {
		this.groupID = groupID;
		this.groupName = groupName;
	}

	public int getGroupID() {
		return groupID;
	}

	public String getGroupName() {
		return groupName;
	}
}
