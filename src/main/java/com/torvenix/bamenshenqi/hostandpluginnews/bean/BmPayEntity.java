/*
 * Immutable payment result holding a result code, an order number and a message, all fixed by the
 * constructor. A code outside the three listed values is not rejected.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * 支付结果：0 成功，-1 失败，-400 取消
 */
public class BmPayEntity {

    private final int code;
    private final String orderNum;
    private final String msg;

    public BmPayEntity(int code, String orderNum, String msg) {
        this.code = code;
        this.orderNum = orderNum;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getMsg() {
        return msg;
    }
}
