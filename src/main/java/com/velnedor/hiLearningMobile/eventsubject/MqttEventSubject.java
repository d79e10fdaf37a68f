/*
 * A success-or-error callback pair with its own method names, so one class can implement it next
 * to APIEventSubject.
 */
package com.velnedor.hiLearningMobile.eventsubject;

public interface MqttEventSubject<T> {
    void onMqttDispatchSuccessful(T result);

    void onMqttDispatchError(Exception e);
}
