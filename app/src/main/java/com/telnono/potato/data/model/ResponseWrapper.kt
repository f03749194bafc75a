package com.telnono.potato.data.model

//{
//  "code": 1,
//  "msg": "",
//  "data": []
//}
data class ResponseWrapper<T>(
    var code : Int,
    var data: T,
    var msg : String
)
