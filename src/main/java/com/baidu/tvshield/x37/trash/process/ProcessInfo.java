/*
 * Mutable record for one package, built during a scan. A single entry collects every pid and
 * started service found for the package, along with its label and optional icon. It also holds the
 * summed per-pid memory in memorySize and the flags that decide whether a kill is suggested.
 */
package com.baidu.tvshield.x37.trash.process;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ProcessInfo {
	/**
	 * 包名
	 */
	public String packageName;

	/**
	 * 进程ID列表
	 */
	public ArrayList<Integer> pids = new ArrayList<Integer>();

	/**
	 * 进程占用的内存大小
	 */
	public int memorySize;

	/**
	 * 进程是否在前台
	 */
	public boolean foreground;

	/**
	 * 进程是否是系统进程，不能关闭它
	 */
	public boolean system;

	/**
	 * 进程是否被添加至优化忽略列表
	 */
	public boolean whitelisted;

	/**
	 * 进程是否建议关闭
	 */
	public boolean killSuggested;

	/**
	 * 标签
	 */
	public String label;

	/**
	 * 图标
	 */
	public Drawable icon;

	/**
	 * 此进程里的所有的运行中的服务
	 */
	public ArrayList<ComponentName> services = new ArrayList<ComponentName>();

}
