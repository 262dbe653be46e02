/*
 * Tasks start with run and halt with suspend, each reporting through the response passed in.
 */
package com.albezo.task;

import com.albezo.interfacefile.IAsyncHttpResponse;

public interface ITask {
	void run(IAsyncHttpResponse response);

	void suspend(IAsyncHttpResponse response);
}
