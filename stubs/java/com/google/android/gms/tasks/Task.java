/*
 * Stand-in for Google Play services' Task, here always complete: its result or its failure.
 */
package com.google.android.gms.tasks;

public class Task<T> {
	private final T mResult;
	private final Exception mException;

	public Task(T result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public T getResult() {
		return mResult;
	}

	public Exception getException() {
		return mException;
	}
}
