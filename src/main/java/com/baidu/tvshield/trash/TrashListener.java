/*
 * Scan callbacks for start, current-of-max progress and each found item.
 */
package com.baidu.tvshield.trash;

import com.baidu.tvshield.x37.trash.item.TrashItem;

interface TrashListener {

    void onStarted();

    void onProgress(int current, int max);

    boolean onItemFound(TrashItem item);

}
