package com.solvenex.dandelion.beans;

/** 版本更新信息 */
public class UpdateInfo {
    /** 是否强制更新 */
    public boolean update;
    /** 安装包地址 */
    public String installPkgUrl;
    /** 更新说明，以逗号分隔 */
    public String updateDesc;
}
