/*
 * A callback pair for reporting a typed result or an error.
 */
package com.velnedor.hiLearningMobile.eventsubject;

public interface APIEventSubject<T> {
    void onDispatchSuccessful(T result);

    void onDispatchError(Exception e);
}
