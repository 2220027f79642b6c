// Stand-in for CDT DSF's DMContexts: searches a context and its ancestors.
package org.eclipse.cdt.dsf.datamodel;

public class DMContexts {

	/** The context itself if it is of the type, else the first such ancestor, depth first; or null. */
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		if (ctx == null)
			return null;
		if (ancestorType.isInstance(ctx))
			return ancestorType.cast(ctx);
		for (IDMContext parent : ctx.getParents()) {
			V ancestor = getAncestorOfType(parent, ancestorType);
			if (ancestor != null)
				return ancestor;
		}
		return null;
	}
}
