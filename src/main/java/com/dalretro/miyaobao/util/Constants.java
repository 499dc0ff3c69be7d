package com.dalretro.miyaobao.util;

/** 图形密码键盘区域的各个键的状态，有正常、选中和错误3种状态  */
public class Constants {

    /** 正常 */
    public static final int POINT_STATE_NORMAL = 0;
    /** 选中：特指手指(或者鼠标）已经经过，但还未抬起的状态  */
    public static final int POINT_STATE_SELECTED = 1;
    /** 错误：特指密码错误的状态  */
    public static final int POINT_STATE_WRONG = 2;
}
