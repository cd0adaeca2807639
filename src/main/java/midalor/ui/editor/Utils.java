/*
 * Turns a plugin-relative path into a local file path, trying the bundle root, then src, then bin.
 */
package midalor.ui.editor;

import com.geensoft.ab.simulink30.rtw.Util;

import java.io.IOException;
import java.net.URL;

import midalor.internal.Activator;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class Utils extends Util
{
	public static String getPlugletPath(String projectRelativePath)
	{
		Bundle bundle = Activator.getPlugin().getBundle();
		URL entry = bundle.getEntry(projectRelativePath);
		if (entry == null)
		{
			entry = bundle.getEntry("/src/" + projectRelativePath); //$NON-NLS-1$
		}
		if (entry == null)
		{
			entry = bundle.getEntry("/bin/" + projectRelativePath); //$NON-NLS-1$
		}
		URL fileURL = null;
		if (entry != null)
		{
			try
			{
				fileURL = FileLocator.toFileURL(entry);
			}
			catch (IOException e)
			{
				error(e);
			}
		}
		// A missing entry, or a failed conversion that is reported through the inherited error
		// method, gives null. The leading slash is dropped, so "/C:/ws/x" becomes "C:/ws/x".
		String file = fileURL != null ? fileURL.getFile() : null;
		if (file != null && file.startsWith("/")) { //$NON-NLS-1$
			file = file.substring(1);
		}
		return file;
	}
}
