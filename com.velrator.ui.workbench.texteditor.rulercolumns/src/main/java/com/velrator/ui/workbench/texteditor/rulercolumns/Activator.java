package com.velrator.ui.workbench.texteditor.rulercolumns;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. It keeps the bundle context for the DSF service trackers and logs
 * to the plug-in's log.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.velrator.ui.workbench.texteditor.rulercolumns"; //$NON-NLS-1$

	private static Activator plugin;

	private static BundleContext bundleContext;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		bundleContext = context;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		bundleContext = null;
		plugin = null;
		super.stop(context);
	}

	public static BundleContext getBundleContext() {
		return bundleContext;
	}

	public static void logException(String message, Exception e) {
		plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
	}
}
