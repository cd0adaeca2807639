/*
 * start hands control to super.start. The advisor's postStartup queues the test run on the UI
 * thread. That run stores the number of failing tests in failed and then closes the workbench.
 * Once super.start returns, start turns that number into the exit code.
 */
package midalor.tests;

import com.geensys.host.HostAdvisor;
import com.geensys.host.HostApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the host's workbench, runs every *Test class of this fragment in the UI thread, prints
 * "N passed, N failed", closes the workbench and exits with 1 on a failure.
 */
public class TestApplication extends HostApplication
{
	/**
	 * Stays -1 when the test run throws before counting, so start then returns 1.
	 */
	private int failed = -1;

	public Object start(IApplicationContext context) throws Exception
	{
		super.start(context);
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	protected HostAdvisor createAdvisor()
	{
		return new HostAdvisor()
		{
			public void postStartup()
			{
				// asyncExec defers the run to a later turn of the UI event loop, after postStartup
				// has returned.
				Display.getCurrent().asyncExec(() -> {
					try
					{
						Result result = new JUnitCore().run(testClasses());
						for (Failure f : result.getFailures())
							System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace());
						// A test may fail more than once, so distinct descriptions are counted:
						// one test failing twice plus another failing once gives 2.
						java.util.Set<org.junit.runner.Description> failing = new java.util.HashSet<org.junit.runner.Description>();
						for (Failure f : result.getFailures())
							failing.add(f.getDescription());
						failed = failing.size();
						System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					PlatformUI.getWorkbench().close();
				});
			}
		};
	}

	private Class<?>[] testClasses() throws ClassNotFoundException
	{
		List<Class<?>> classes = new ArrayList<Class<?>>();
		Enumeration<URL> entries = Platform.getBundle("com.autosarbuilder.midalor.tests").findEntries("/", "*Test.class", true);
		while (entries.hasMoreElements())
		{
			String path = entries.nextElement().getPath();
			// A bundle entry path such as /a/b/XTest.class becomes the class name a.b.XTest.
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
			// Loaded through the host bundle, since an OSGi fragment has no class loader of its
			// own.
			classes.add(Platform.getBundle("com.autosarbuilder.midalor").loadClass(name));
		}
		return classes.toArray(new Class<?>[0]);
	}
}
