// Stand-in for CDT DSF's IRunControl: only the execution context type is used.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IRunControl {
	interface IExecutionDMContext extends IDMContext {
	}
}
