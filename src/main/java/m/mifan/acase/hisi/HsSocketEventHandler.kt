/*
 * Turns raw socket text into socketEvent objects by parsing it as JSON with Gson. The object shape
 * in the trailing comment maps onto socketEvent field for field.
 */
package m.mifan.acase.hisi

import com.google.gson.Gson

/**
 * 数据接收处理实现类
 * 可用于将字符串转换为socketEvent类
 */
class HsSocketEventHandler : HsSocketEvent.DataHandler<socketEvent>{

    override fun handler(data: String?): socketEvent {
        println("kjvdfjhgfyhsjdgfyjgb $data")
        val event= parseJson(data.toString())
        println("kjvdfjhgfyhsjdgfyjgb $event")
        return event
    }

    fun parseJson(jsonString: String): socketEvent {
        return Gson().fromJson(jsonString, socketEvent::class.java)
    }
}
/*
* {
    "eventid" : "eventName",
    "arg1" : "arg1Value",
    "arg2" : "arg2Value",
    "result" : "resultValue",
    "payload" : "payloadValue"
}
* */
