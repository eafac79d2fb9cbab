/*
 * Gson fills data from the "data" key; null when absent or null.
 */
package com.solvenex.dandelion.beans;

/** 接口返回的外层结构 */
public class BaseResponse<T> {
    private T data;

    public T getData() {
        return data;
    }
}
