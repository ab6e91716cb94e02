/*
 * Three parallel arrays read by index: entry i of each describes the same app, so order and length
 * must match.
 */
package com.baidu.tvshield.trash;

public class TrashConstants {

    public static final String[] APP_PACKAGES = {
            "com.tencent.mm", // 微信
            "com.tencent.qq+com.tencent.mobileqq" // QQ
    };

    public static final int[] APP_IDS = {
            3501, // 微信
            1645 // QQ
    };

    public static final int[] TYPE_IDS = {
            4, // 微信
            5 // QQ
    };
}
