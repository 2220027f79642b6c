// Stand-in for CDT DSF's IMIContainerDMContext: the context of a debugged program (its process).
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

/**
 * DSF's version extends IContainerDMContext and adds getGroupId(); this stub has neither.
 */
public interface IMIContainerDMContext extends IRunControl.IExecutionDMContext {
}
