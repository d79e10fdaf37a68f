package com.velnedor.commonclient.interfacedef;

/**
 * Marks the common dialog handlers. Their message codes: 989101 sends nothing, 989102 confirm,
 * 989103 cancel.
 */
public interface CommonClientInterface {
}
