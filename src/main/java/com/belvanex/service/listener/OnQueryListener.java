/*
 * Narrows OnReceiveListener to QueryResult items, redeclaring its four callbacks without adding
 * any new ones.
 */
package com.belvanex.service.listener;

import com.belvanex.service.exector.result.QueryResult;

public interface OnQueryListener extends OnReceiveListener<QueryResult> {
    @Override
    void onBegin();
    @Override
    void onReceive(QueryResult data);
    @Override
    void onError(Exception e);
    @Override
    void onFinish();
}
