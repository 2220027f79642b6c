// Stand-in for the IDE's debug data service: facts about the debugged target.
package com.velrator.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

public interface IDebugDataService {
	/** Answers the target's largest address in hex digits, e.g. "FFFFFFFF" for a 32-bit target. */
	void getMaxAddressSizeForTarget(DataRequestMonitor<String> rm);
}
