// Stand-in for the IDE's core plug-in: only its exception logging, to the platform log.
package com.velrator.cdt.core;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class RCCorePlugin {

	public static void logException(Throwable e) {
		Platform.getLog(RCCorePlugin.class).log(Status.error(String.valueOf(e.getMessage()), e));
	}
}
