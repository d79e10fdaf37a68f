package com.velnedor.hiteach.interfacedef;

/**
 * Marks the classes that speak to the classroom server. Their results use the server's message
 * codes, 52000 being success.
 */
public interface HiTeachInterface {
}
