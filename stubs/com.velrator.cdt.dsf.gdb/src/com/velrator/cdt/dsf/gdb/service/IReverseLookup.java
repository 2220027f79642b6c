// Stand-in for the IDE's reverse lookup service: source line to start address.
package com.velrator.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;

public interface IReverseLookup {
	/**
	 * Answers the start address ("0x…") of a one-based line of a file, named "project/path" or by
	 * its absolute location; null where the line has no code.
	 */
	void getLineStartAddress(IMIContainerDMContext container, String file, int line, DataRequestMonitor<String> rm);
}
