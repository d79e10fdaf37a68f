package com.velnedor.hiteachclient.interfacedef;

/**
 * Marks a screen whose fragments HiLearningMini traces by tag.
 */
public interface HiLearningMiniFragmentTraceInterface {
}
