package com.telnono.potato.dsbridge;

public interface CompletionHandler<T> {

    /**
     * 回调接口
     *
     * @param retValue 返回的数据
     */
    void complete(T retValue);

    /**
     * 回调接口
     */
    void complete();


    /**
     * 回调接口
     *
     * @param progressData 进度数据
     */
    void setProgressData(T progressData);
}
