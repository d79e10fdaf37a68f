package com.velnedor.commonutils.commoninterface;

/**
 * Marks a class that works for a BaseThread.
 */
public interface BaseThreadInterface {
}
