/* Stand-in for the host tool's SWT resource registry: plain, one shared instance per class with an image cache. */
package elorn;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SwtResources {
    private static final Map<Class<?>, SwtResources> SHARED = new HashMap<Class<?>, SwtResources>();

    protected final Device device;

    private final Map<String, Image> images = new HashMap<String, Image>();

    public SwtResources(Device device) {
        this.device = device;
    }

    public static synchronized SwtResources getSharedInstance(Class<?> type) {
        SwtResources resources = SHARED.get(type);
        if (resources == null) {
            Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
            try {
                resources = (SwtResources) type.getConstructor(Device.class).newInstance(display);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
            SHARED.put(type, resources);
        }
        return resources;
    }

    public Image getImage(String imageName) {
        if (!images.containsKey(imageName)) {
            images.put(imageName, loadImage(imageName));
        }
        return images.get(imageName);
    }

    /** Reads getImagePath(imageName) from the bundle of this class (its class loader outside OSGi); null when missing. */
    protected Image loadImage(String imageName) {
        String path = getImagePath(imageName);
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        URL url = bundle != null ? bundle.getEntry(path)
                : getClass().getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return new Image(device, in);
        } catch (IOException e) {
            return null;
        }
    }

    protected String getImagePath(String imageName) {
        return imageName;
    }
}
