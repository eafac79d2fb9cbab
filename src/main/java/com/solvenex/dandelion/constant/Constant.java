/*
 * Texts for the error page shown while the network is down: title, message and button label.
 */
package com.solvenex.dandelion.constant;

public class Constant {
    /** 无网络页的文字 */
    public static final String ERROR_TITLE = "网络连接失败";
    public static final String ERROR_CONTENT = "请检查您的网络设置";
    public static final String ERROR_BUTTON = "设置网络";
}
