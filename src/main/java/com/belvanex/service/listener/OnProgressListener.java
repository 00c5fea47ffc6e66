/*
 * Callbacks for timed progress: start, elapsed versus total milliseconds, error, finish.
 */
package com.belvanex.service.listener;

public interface OnProgressListener {
    void onStart();
    void onProgress(int millisecond, int totalMillisecond);
    void onError(Exception e);
    void onFinish();
}
