/*
 * Single-method callback that receives one returned value of type T.
 */
package com.telnono.potato.dsbridge;

public interface OnReturnValue<T> {
    void onValue(T retValue);
}
