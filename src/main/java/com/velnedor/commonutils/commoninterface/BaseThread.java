package com.velnedor.commonutils.commoninterface;

/**
 * A worker thread that can be stopped with a reason code.
 */
public interface BaseThread {
	void shutdown(int reason);
}
