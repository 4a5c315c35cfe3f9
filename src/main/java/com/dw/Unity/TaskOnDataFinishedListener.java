package com.dw.Unity;

/**
 * Callbacks for a data task: success, failure with a message, and the files done out of the total
 * with the current file's name.
 */
public interface TaskOnDataFinishedListener {
	public void onDataSuccessfully();
	public void onDataFailed(String message);
	public void onDataRate(int total, int current, String fileName);
}
