/*
 * Keeps the running plug-in instance in a static field: set once Plugin.start has succeeded and
 * cleared before Plugin.stop, so getPlugin gives null outside that span.
 */
package midalor.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator. getPlugin returns the started instance.
 */
public class Activator extends Plugin
{
	private static Activator plugin;

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public static Activator getPlugin()
	{
		return plugin;
	}
}
