package com.velnedor.hiteach.metadata;

/**
 * The classroom server's state as the last status poll reported it.
 */
public class HiTeachServerInfo {
	private int hiTeachMode;
	private String className = "";
	private String groupName = "";

	public void update(int hiTeachMode, String className, String groupName) {
		this.hiTeachMode = hiTeachMode;
		this.className = className;
		this.groupName = groupName;
	}
}
