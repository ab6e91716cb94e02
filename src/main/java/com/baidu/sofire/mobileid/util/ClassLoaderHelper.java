/*
 * Loads a class by name with Class.forName, which initializes it and throws ClassNotFoundException
 * when it is absent.
 */
package com.baidu.sofire.mobileid.util;

/**
 * Loads vendor classes that may not exist on the device.
 */
public class ClassLoaderHelper {

    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
