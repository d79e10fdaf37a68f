package com.velnedor.coreservicelib.coreservice;

/**
 * A pushed page: the local file name and the blob it comes from or goes to.
 */
public class PageListParam {
	private String fileName;
	private String sourceName;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getSourceName() { return sourceName; }
	public void setSourceName(String sourceName) { this.sourceName = sourceName; }
}
