// Stand-in for CDT DSF's RequestMonitor: the callback of an asynchronous request. done() runs
// handleCompleted() on the executor the monitor was made with.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {
	private final Executor executor;
	private final RequestMonitor parent;
	private IStatus status = Status.OK_STATUS;
	private boolean done;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		this.executor = executor;
		this.parent = parentRequestMonitor;
	}

	public synchronized IStatus getStatus() {
		return status;
	}

	public synchronized void setStatus(IStatus status) {
		this.status = status;
	}

	/** Marks the request cancelled: it completes with a CANCEL status. */
	public void cancel() {
		// DSF's cancel() sets a flag that isCanceled() reports and keeps the status; this stub
		// overwrites the status instead.
		setStatus(Status.CANCEL_STATUS);
	}

	public void done(IStatus status) {
		setStatus(status);
		done();
	}

	public void done() {
		synchronized (this) {
			if (done)
				throw new IllegalStateException("The request monitor is already done"); //$NON-NLS-1$
			done = true;
		}
		executor.execute(this::handleCompleted);
	}

	/** Hands the status on to the parent monitor, where there is one. */
	protected void handleCompleted() {
		if (parent != null)
			parent.done(getStatus());
	}
}
