package com.af.func;

/**
 * Scanner states. Enter marks an escape inside a string literal.
 */
public enum State {
    Start,             // 前位
    Int,             // 数字
    Double,             // 浮点数字
    Identy,         // 标识符
    Oper,           // 操作符
    String,         // 字符串
    Enter,         // 转义
    End,            // 后位
}
