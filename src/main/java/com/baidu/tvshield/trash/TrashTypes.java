/*
 * Fixed list of trash type codes whose totals TypeSizeRecorder restores.
 */
package com.baidu.tvshield.trash;

public class TrashTypes {
    static int[] trashTypes = {1, 2, 256, 512, 1024, 8, 104, 16, 32, 2048, 100, 101, 102, 103, 4096};
}
