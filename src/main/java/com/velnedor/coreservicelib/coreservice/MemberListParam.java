package com.velnedor.coreservicelib.coreservice;

/**
 * A member of the class in an Announce: {"name", "memberID", "subGroup", "tag": {"memberTag",
 * "subGroupTag"}}.
 */
public class MemberListParam {
	private String name;
	private int memberID;
	private String subGroup;
	private Tag tag;

	public static class Tag {
		private String memberTag;
		private String subGroupTag;

		public String getMemberTag() { return memberTag; }
		public String getSubGroupTag() { return subGroupTag; }
	}

	public String getName() { return name; }
	public int getMemberID() { return memberID; }
	public String getSubGroup() { return subGroup; }
	public Tag getTag() { return tag; }
}
