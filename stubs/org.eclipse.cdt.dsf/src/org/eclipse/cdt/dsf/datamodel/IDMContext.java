// Stand-in for CDT DSF's IDMContext: a node of a debug session's data model, with its parents.
package org.eclipse.cdt.dsf.datamodel;

/**
 * Unlike DSF's IDMContext, which extends IAdaptable, this stub does not.
 */
public interface IDMContext {
	String getSessionId();

	IDMContext[] getParents();
}
