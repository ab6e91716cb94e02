/*
 * Plain holder for one downloadable database file's URL, size, MD5 and version.
 */
package com.baidu.tvshield.x37.trash.dbupdate;

public class DbFileInfo {
    /** 更新文件url */
    public String url;

    /** 更新文件大小 */
    public long size;

    /** 下载更新文件的md5 */
    public String md5;

    /** 数据库版本号 */
    public int dbVersion;
}
