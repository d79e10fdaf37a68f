/*
 * Holds every field that any action can carry, using boxed types that default to null; Gson by
 * default omits null fields, so a serialized payload carries only the fields its action filled.
 * The getters turn an absent number into 0, an absent state into false and an absent list into a
 * new empty list, so readers need no null checks. The announce and state fields have getters only,
 * while the binding and answer fields have setters only.
 */
package com.velnedor.coreservicelib.coreservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The payload of a cloud service message. Each action fills its own fields; those left null are
 * not sent.
 */
public class PayloadParam {
	// Announce
	private String host;
	private String hostTag;
	private String hostSSID;
	private String hostIP;
	private String hostName;
	private String groupName;
	/**
	 * Boxed so that an absent count stays null; getGroupMemberNum reads null as 0.
	 */
	private Integer groupMemberNum;
	private String groupTag;
	private String verifyMode;
	/**
	 * getPincode reads null as 0, so callers cannot tell a pincode of 0 from a missing one.
	 */
	private Integer pincode;
	private List<MemberListParam> memberList;
	// Message
	private String text;
	// Page.Push, Beam.Push
	private String pageID;
	private String pageTitle;
	private List<PageListParam> pageList;
	private String pageMeta;
	private String zone;
	// State
	private Boolean irsState;
	/**
	 * An absent state reads as false in its getter, the same as an explicit false.
	 */
	private Boolean beamState;
	private Boolean timerState;
	private Boolean lockState;
	// MemberBinding, IRS.Answer, ClientLogout
	private Integer memberID;
	private String deviceID;
	private String password;
	private Double groupAPIVersion;
	/**
	 * A primitive array, so it is still left out while null.
	 */
	private int[] answer;

	public String getHost() { return host; }
	public String getHostTag() { return hostTag; }
	public String getHostSSID() { return hostSSID; }
	public String getHostIP() { return hostIP; }
	public String getHostName() { return hostName; }
	public String getGroupName() { return groupName; }
	public int getGroupMemberNum() { return groupMemberNum == null ? 0 : groupMemberNum; }
	public String getGroupTag() { return groupTag; }
	public String getVerifyMode() { return verifyMode; }
	public int getPincode() { return pincode == null ? 0 : pincode; }
	/**
	 * When the list is absent the caller gets a new empty list each call, and adding to it stores
	 * nothing here.
	 */
	public List<MemberListParam> getMemberList() { return memberList == null ? new ArrayList<MemberListParam>() : memberList; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getPageID() { return pageID; }
	public void setPageID(String pageID) { this.pageID = pageID; }
	public String getPageTitle() { return pageTitle; }
	public void setPageTitle(String pageTitle) { this.pageTitle = pageTitle; }
	public List<PageListParam> getPageList() { return pageList == null ? new ArrayList<PageListParam>() : pageList; }
	public void setPageList(List<PageListParam> pageList) { this.pageList = pageList; }
	public void setPageMeta(String pageMeta) { this.pageMeta = pageMeta; }
	public void setZone(String zone) { this.zone = zone; }
	/**
	 * Boolean.TRUE.equals reads null as false without unboxing it.
	 */
	public boolean getIrsState() { return Boolean.TRUE.equals(irsState); }
	public boolean getBeamState() { return Boolean.TRUE.equals(beamState); }
	public boolean getTimerState() { return Boolean.TRUE.equals(timerState); }
	public boolean getLockState() { return Boolean.TRUE.equals(lockState); }
	/**
	 * Boxes the int into memberID.
	 */
	public void setMeberID(int memberID) { this.memberID = memberID; }
	public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
	public void setPassword(String password) { this.password = password; }
	public void setGroupAPIVersion(double groupAPIVersion) { this.groupAPIVersion = groupAPIVersion; }
	public void setAnswer(int[] answer) { this.answer = answer; }
}
