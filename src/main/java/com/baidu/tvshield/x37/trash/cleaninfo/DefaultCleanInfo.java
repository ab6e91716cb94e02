/*
 * Placeholder clean info with fixed id -1, trash type 2048 and no item.
 */
package com.baidu.tvshield.x37.trash.cleaninfo;

/**
 * 默认无法选中状态的clean info
 *
 */
public class DefaultCleanInfo extends TrashCleanInfo {

    public DefaultCleanInfo() {
        super(-1, 2048, null);
    }
}
