/*
 * Integer codes for Wi-Fi actions: close, scan the list, connect, and do nothing.
 */
package com.fensatec.iplug;

/**
 * wifi操作
 */
class  WFOperateEnum{
    //关闭WIFI
    public static final int CLOSE = 1;
    //搜索WIFI列表
    public static final int SEARCH = 2;
    //尝试连接到一个WIFI
    public static final int CREATE = 3;
    public static final int NOTHING = 4;
}
