/*
 * Generic callback contract: begin, one call per received item, error, and finish.
 */
package com.belvanex.service.listener;

public interface OnReceiveListener<T> {
    void onBegin();
    void onReceive(T data);
    void onError(Exception e);
    void onFinish();
}
