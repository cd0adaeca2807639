/*
 * Loads images from a plugin bundle first, and uses the inherited loader when the bundle has no
 * entry or reading fails. While decoding, the package-private colorizedColor and transparency
 * settings can recolor palette entries and make white transparent; both are off by default.
 */
package midalor.ui.editor;

import elorn.SwtResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

public class MOSwtResources extends SwtResources
{
    boolean transparency = false;
    RGB colorizedColor = null;
	public MOSwtResources(Device device)
	{
		super(device);
	}

    protected  Image loadImage(String imageName)
    {
        Image image = loadPluginImage("com.geensoft.ab.simulink30", imageName);

        return (image != null)
            ? image
            : super.loadImage(imageName);
    }


    protected Image loadPluginImage(String bundleSymbolicName, String imageName)
    {
        URL imageUrl = Platform.getBundle(bundleSymbolicName).getEntry(imageName);

        if (imageUrl == null)
        {
            return null;
        }

        Image image = null;
        InputStream in = null;

        try
        {
        	in = imageUrl.openStream();
            ImageData imageData = new ImageData(in);
            // Only indexed images are recolored. An entry is replaced only if it is not the
            // transparent index and none of its channels is 255, so (255,0,0) and white keep their
            // color while (10,20,30) takes the new one.
            if(colorizedColor != null && !imageData.palette.isDirect)
            {
            	int transparentPixel = imageData.transparentPixel;
                RGB[] rgbs = imageData.palette.getRGBs();
                for (int i = 0; i < rgbs.length; i++) {
    				if (i != transparentPixel) {
    					if (rgbs[i].red != 255 && rgbs[i].green != 255 && rgbs[i].blue != 255) {
    						rgbs[i] = colorizedColor;
    					}
    				}
    			}
            }
            if (transparency) {
            	// This replaces any earlier transparent index, so with colorizing on, the old
            	// transparent entry keeps its color but stops being transparent.
            	int whitePixel = imageData.palette.getPixel(new RGB(255, 255, 255));
            	imageData.transparentPixel = whitePixel;
            }
            image = new Image(device, imageData);
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e1)
                {
                }
            }
        }

        // Null when the entry is missing or decoding throws an IOException, which makes loadImage
        // fall back to the superclass.
        return image;
    }


    protected String getImagePath(String imageName)
    {
        return "icons/" + imageName;
    }

}
