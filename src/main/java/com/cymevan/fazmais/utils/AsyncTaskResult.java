package com.cymevan.fazmais.utils;

import com.cymevan.fazmais.exceptions.CymevanException;

/**
 * Holds a result and/or a CymevanException; hasError is true whenever an error is set, even if a
 * result is also present.
 */
public class AsyncTaskResult<T> {

	private T result;
	private CymevanException error;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

	public AsyncTaskResult(T result, CymevanException error) {
		this.result = result;
		this.error = error;
	}

	public AsyncTaskResult(CymevanException error) {
		this.error = error;
	}

    public T getResult() {
        return result;
    }

    public boolean hasError() {
    	return this.error != null;
    }

    public CymevanException getError() {
    	return this.error;
    }

	public void setError(CymevanException ex) {
		this.error = ex;
	}

}
