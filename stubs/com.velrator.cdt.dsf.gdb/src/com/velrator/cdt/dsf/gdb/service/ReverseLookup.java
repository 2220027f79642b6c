// Stand-in for the IDE's reverse lookup service, answered by gdb's "info line" from the loaded program.
package com.velrator.cdt.dsf.gdb.service;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class ReverseLookup implements IReverseLookup {
	private static final Pattern START_ADDRESS = Pattern.compile("starts at address (0x[0-9a-fA-F]+)"); //$NON-NLS-1$

	private final GdbCommandMonitor gdb;

	public ReverseLookup(GdbCommandMonitor gdb) {
		this.gdb = gdb;
	}

	@Override
	public void getLineStartAddress(IMIContainerDMContext container, String file, int line, DataRequestMonitor<String> rm) {
		try {
			Matcher address = START_ADDRESS.matcher(gdb.console("info line \"" + location(file) + "\":" + line)); //$NON-NLS-1$ //$NON-NLS-2$
			rm.setData(address.find() ? address.group(1) : null);
		} catch (IOException e) {
			rm.setStatus(Status.error(e.getMessage(), e));
		}
		rm.done();
	}

	/** A "project/path" name becomes the file's location on disk, which gdb knows it by. */
	private static String location(String file) {
		IPath path = new Path(file);
		IPath location = null;
		if (!path.isAbsolute() && path.segmentCount() > 1)
			location = ResourcesPlugin.getWorkspace().getRoot().getFile(path).getLocation();
		return (location != null ? location : path).toOSString();
	}
}
