package com.velnedor.commonutils.commoninterface;

/**
 * A network class reports the result of its last call through a message ID and, on failure, an
 * exception message.
 */
public interface MessageInterface {
	String getExceptionMessage();

	int getMessageID();
}
