package com.dw.Unity;

/**
 * Callbacks for a data task: success, failure with a name, and value against max with a reason.
 */
public interface TaskOnDataFinishedListener {
	public void onDataSuccessfully();
	public void onDataFailed(String name);
	public void onDataRate(int value, int max, String reason);
}
