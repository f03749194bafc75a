package com.telnono.potato.plugincallable

/**
 * This is the single result channel. Only data is nullable, while code is always supplied.
 */
interface Responseable {
    /**
     * @param code 状态码
     * @param data 消息体
     */
    fun onResponse(code: Int, data: Any?)
}
