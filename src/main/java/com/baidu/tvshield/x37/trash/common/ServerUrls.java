/*
 * Reads the database update server setting once, when the class initializes, so a later
 * System.setProperty is not seen unless CHECK_DB_URL is reassigned.
 */
package com.baidu.tvshield.x37.trash.common;

/**
 * Server addresses. None is built in: the setting (system property) tvshield.check.db.url names
 * the database update server.
 */
public class ServerUrls {
    public static String CHECK_DB_URL = System.getProperty("tvshield.check.db.url", "");
}
