// Stand-in for the IDE's debug data service, answered by gdb from the loaded program.
package com.velrator.cdt.dsf.gdb.service;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.Status;

public class DebugDataService implements IDebugDataService {
	private static final Pattern VALUE = Pattern.compile("= (\\d+)"); //$NON-NLS-1$

	private final GdbCommandMonitor gdb;

	public DebugDataService(GdbCommandMonitor gdb) {
		this.gdb = gdb;
	}

	@Override
	public void getMaxAddressSizeForTarget(DataRequestMonitor<String> rm) {
		try {
			Matcher pointerSize = VALUE.matcher(gdb.console("print sizeof(void *)")); //$NON-NLS-1$
			if (pointerSize.find())
				rm.setData("F".repeat(2 * Integer.parseInt(pointerSize.group(1)))); //$NON-NLS-1$
		} catch (IOException e) {
			rm.setStatus(Status.error(e.getMessage(), e));
		}
		rm.done();
	}
}
