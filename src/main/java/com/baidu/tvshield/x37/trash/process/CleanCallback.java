/*
 * Receives the ProcessInfo of a package after ProcessCleaner has killed its processes.
 */
package com.baidu.tvshield.x37.trash.process;

public interface CleanCallback {

	public void onCleaned(ProcessInfo info);

}
