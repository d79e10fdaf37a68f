package com.velnedor.coreservicelib.mqtt;

/**
 * The device's reported tags, sent to the twin topic after binding.
 */
public class UpdateTagParam {
	private String localIp;
	private String groupTag;
	private String memberTag;
	private String subGroupTag;

	public void setLocalIp(String localIp) { this.localIp = localIp; }
	public void setGroupTag(String groupTag) { this.groupTag = groupTag; }
	public void setMemberTag(String memberTag) { this.memberTag = memberTag; }
	public void setSubGroupTag(String subGroupTag) { this.subGroupTag = subGroupTag; }
}
