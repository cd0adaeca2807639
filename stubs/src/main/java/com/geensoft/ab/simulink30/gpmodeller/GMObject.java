/* Stand-in for the host tool's graph model (gpmodeller): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public abstract class GMObject {
    private static final java.util.Map<String, Image> IMAGES = new java.util.HashMap<String, Image>();
    private String name;
    private final List<GMProperty> properties = new ArrayList<GMProperty>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GMProperty> getProperties() {
        return properties;
    }

    /** The value of the property of that name, or null. */
    public String getPropertyNamed(String name) {
        for (GMProperty p : properties) {
            if (name.equals(p.getName())) {
                return p.getValue();
            }
        }
        return null;
    }

    /** Path of the object from the top model, e.g. "/Top/@inst/$port". */
    public abstract String getInstanciationWay();

    /** A placeholder icon of this bundle, loaded once. */
    protected static Image image(String path) {
        Image image = IMAGES.get(path);
        if (image == null) {
            try (java.io.InputStream in = Platform.getBundle("com.geensoft.ab.simulink30").getEntry(path).openStream()) {
                image = new Image(Display.getCurrent(), in);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            IMAGES.put(path, image);
        }
        return image;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name;
    }
}
