/*
 * Parses an XML file that maps Midalor classes to RTBuilder model names, libraries, parameter
 * mappings and hidden ports, then answers lookups from that data during export. Library and
 * parameter lookups start from the name given by getModelName. One reference map and counter hand
 * out prefixed ids. The geometry helpers clamp coordinates, or add a fixed translation and
 * multiply by a fixed scale. Superclass lookups resolve references through the stored directory.
 */
package zendedor;

import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.model.MBaseClassRef;
import com.geensoft.midalor.model.MComponent;
import com.geensoft.midalor.model.MConnection;
import com.geensoft.midalor.model.MidalorDirectory;
import com.geensoft.midalor.model.vectorial.MTransformation;
import com.geensoft.midalor.model.vectorial.Placement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Maps Midalor classes to RTBuilder names, libraries, parameters and hidden ports read from an
 * XML configuration. Also hands out ids and transforms coordinates for the export.
 */
public class RTBuilderConfiguration
{

	/**
	 * name is the RTBuilder parameter and mapOn the Midalor component whose value it takes.
	 * isArray keeps the brackets in that value.
	 */
	public class ParameterMapping
	{
		String name;
		String mapOn;
		boolean isArray;

		public ParameterMapping(String name, String mapOn, boolean isArray)
		{
			this.name = name;
			this.mapOn = mapOn;
			this.isArray = isArray;
		}

	}

	/**
	 * One factory serves every instance and is configured once in the static block, before any
	 * reader is made.
	 */
	private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();

	static
	{
		// do not resolve external entities in configuration files
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	/**
	 * transfoExtent and getPoints compute (v + translation) * scale, e.g. x = 5 gives (5 + 100) *
	 * 10 = 1050.
	 */
	float[] translation = { 100, 100 };
	float scale = 10f;

	/** midalor -> rtb */
	private Map<String, String> midalorToRTBuilder = new HashMap<String, String>();

	/** midalor -> library */
	private Map<String, String> midalorToRTBLibrary = new HashMap<String, String>();

	/** midalor -> parameter list [rtb name, midalor name] */
	private Map<String, List<ParameterMapping>> rtbParameters = new HashMap<String, List<ParameterMapping>>();

	/** midalor -> hidden ports */
	private HashMap<String, List<String>> rtbHiddens = new HashMap<String, List<String>>();

	/**
	 * Ids for classes, components and parameter names share this map and counter, so numbers do
	 * not repeat across prefixes. Calls in turn might yield M0, I1, P2, R3, and asking again for
	 * the same key returns its first id, whatever prefix the asking method uses.
	 */
	private Map<Object, String> references = new HashMap<Object, String>();
	private int refCount = 0;

	/**
	 * Set by the last library that carries a default attribute, whatever its value; null if no
	 * library does.
	 */
	private String defaultLibraryName;

	private MidalorDirectory directory;

	public RTBuilderConfiguration()
	{

	}

	public RTBuilderConfiguration(MidalorDirectory directory, File configFile) throws IOException, XMLStreamException
	{
		this(directory, new FileInputStream(configFile));
	}

	/**
	 * Top-level "model" elements map a Midalor qualified name to an RTBuilder name. "library"
	 * elements go to readLibrary, and all other elements are ignored.
	 */
	public RTBuilderConfiguration(MidalorDirectory directory, InputStream in) throws XMLStreamException
	{
		this.directory = directory;

		XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
		while (reader.hasNext())
		{
			int event = reader.next();

			if (event == XMLStreamReader.START_ELEMENT)
			{
				String name = reader.getLocalName();
				// readLibrary consumes everything up to the library's end tag, so model elements
				// inside a library never reach the top-level branch below.
				if ("library".equals(name))
				{
					readLibrary(reader);
				}
				else if ("model".equals(name))
				{
					Map<String, String> attrs = getAttributes(reader);
					// A later mapping for the same midalor name replaces the earlier one; a
					// missing attribute stores null.
					midalorToRTBuilder.put(attrs.get("midalor"), attrs.get("rtb"));
				}
			}
		}

	}

	private void readLibrary(XMLStreamReader reader) throws XMLStreamException
	{
		Map<String, String> attrs = getAttributes(reader);
		String libraryName = attrs.get("name");

		if (attrs.get("default") != null)
		{
			this.defaultLibraryName = libraryName;
		}
		
		while (reader.hasNext())
		{
			int event = reader.next();
			if (event == XMLStreamReader.START_ELEMENT)
			{
				if ("model".equals(reader.getLocalName()))
				{
					attrs = getAttributes(reader);
					String modelName = attrs.get("name");
					// The library and parameter tables both use the model's name attribute as key;
					// getLibrary tries the RTBuilder name first, then the qualified name.
					midalorToRTBLibrary.put(attrs.get("name"), libraryName);
					readParameters(reader, modelName);
				}
			}
			else if (event == XMLStreamReader.END_ELEMENT)
			{
				if ("library".equals(reader.getLocalName()))
				{
					return;
				}
			}
		}

	}

	private void readParameters(XMLStreamReader reader, String modelName) throws XMLStreamException
	{
		List<ParameterMapping> params = new ArrayList<ParameterMapping>();
		List<String> hiddens = new ArrayList<String>();
		
		// Fresh lists replace any from an earlier model of the same name, so only the last
		// definition survives.
		rtbParameters.put(modelName, params);
		rtbHiddens.put(modelName, hiddens);
		
		while (reader.hasNext())
		{
			int event = reader.next();
			if (event == XMLStreamReader.START_ELEMENT)
			{
				if ("parameter".equals(reader.getLocalName()))
				{
					Map<String, String> attrs = getAttributes(reader);
					params.add(new ParameterMapping(attrs.get("name"), attrs.get("mapOn"), false));
				}

				if ("arrayparameter".equals(reader.getLocalName()))
				{
					Map<String, String> attrs = getAttributes(reader);
					params.add(new ParameterMapping(attrs.get("name"), attrs.get("mapOn"), true));
				}

				if ("hidden".equals(reader.getLocalName()))
				{
					Map<String, String> attrs = getAttributes(reader);
					hiddens.add(attrs.get("name"));
				}
			}
			else if (event == XMLStreamReader.END_ELEMENT)
			{
				if ("model".equals(reader.getLocalName()))
				{
					return;
				}
			}
		}

	}

	public MidalorDirectory getDirectory()
	{
		return directory;
	}

	private static Map<String, String> getAttributes(XMLStreamReader reader)
	{
		// Keys are local names, so a namespace prefix is dropped; if two attributes share a local
		// name, the later one wins.
		Map<String, String> attrs = new HashMap<String, String>(0);
		int count = reader.getAttributeCount();
		for (int i = 0; i < count; i++)
		{
			attrs.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		return attrs;
	}

	public int getModelX()
	{
		return 5000;
	}

	public int getModelY()
	{
		return 4000;
	}

	/**
	 * Clamps to 0..1000 and then truncates: -3 gives 0, 12.9 gives 12 and 1500 gives 1000.
	 * limitPortInstanceY uses the same range.
	 */
	public int limitPortInstanceX(float x)
	{
		if (x < 0)
		{
			x = 0;
		}
		if (x > 1000)
		{
			x = 1000;
		}
		return (int)x;
	}

	public int limitPortInstanceY(float y)
	{
		return limitPortInstanceX(y);
	}

	/**
	 * Works like the instance limit but is bounded by the model extent, e.g. x = 6200 gives 5000
	 * and y = 4100 gives 4000.
	 */
	public int limitPortX(float x)
	{
		if (x < 0)
		{
			x = 0;
		}
		if (x > getModelX())
		{
			x = getModelX();
		}
		return (int)x;
	}

	public int limitPortY(float y)
	{
		if (y < 0)
		{
			y = 0;
		}
		if (y > getModelY())
		{
			y = getModelY();
		}
		return (int)y;
	}

	public String getLibrary(MBaseClass cl)
	{
		// Tries the RTBuilder name first, then the Midalor qualified name; null when neither was
		// listed in a library.
		String libraryName = midalorToRTBLibrary.get(getModelName(cl));
		if (libraryName == null)
		{
			libraryName = midalorToRTBLibrary.get(cl.getQualifiedName());
		}
		return libraryName;
	}

	public String getDefaultLibraryName()
	{
		return defaultLibraryName;
	}
	
	
	public String getModelId(MBaseClass cl)
	{
		String ref = references.get(cl);
		if (ref == null)
		{
			ref = "M" + (refCount++);
			references.put(cl, ref);
		}
		return ref;
	}

	/**
	 * Keyed by string equality, so one parameter name gets one R id across all classes.
	 */
	public String getInstanceId(String o)
	{
		String ref = references.get(o);
		if (ref == null)
		{
			ref = "R" + (refCount++);
			references.put(o, ref);
		}
		return ref;
	}
	
	/**
	 * A null component stands for the root and gets the class's M id.
	 */
	public String getInstanceId(MBaseClass cl, MComponent component)
	{
		if (component == null)
		{
			// ROOT
			return getModelId(cl);
		}
		String ref = references.get(component);
		if (ref == null)
		{
			ref = "I" + (refCount++);
			references.put(component, ref);
		}
		return ref;
	}

	public String getPortId(MBaseClass cl, MComponent componentPort, MComponent componentInstance)
	{
 		// Keyed by the port component alone, so a port keeps one P id whichever instance it is
 		// reached through.
 		String ref = references.get(componentPort);
		if (ref == null)
		{
			ref = "P" + (refCount++);
			references.put(componentPort, ref);
		}
		return ref;
	}

	public String getModelName(MBaseClass cl)
	{
		String pathString = cl.getQualifiedName();
		String rtbName = midalorToRTBuilder.get(pathString);
		if (rtbName != null)
		{
			return rtbName;
		}
		return cl.getName();
	}

	public String getInstanceName(MBaseClass cl, MComponent component)
	{
		if (component == null)
		{
			// ROOT
			return getModelName(cl);
		}
		return component.getName();
	}

	public String getPortName(MBaseClass cl, MComponent componentPort, MComponent componentInstance)
	{
		if (componentInstance == null)
		{
			// ROOT
			return getInstanceName(cl, componentPort);
		}
		// The instance's base class is resolved through the directory. If componentPort is null,
		// the result is that class's model name; otherwise it is the port's own name.
		return getInstanceName(componentInstance.getBaseClass().getValue(directory), componentPort);
	}

	/**
	 * Real, Boolean and Integer map to dreal, boolean and int. Other classes search their
	 * superclasses depth first, in the order getSuperClasses gives, and take the first hit. A
	 * class extending Real yields dreal, and one with no such ancestor yields null.
	 */
	public String getType(MBaseClass cl)
	{
		String name = cl.getName();
		String rtbTypeName = null;

		if ("Real".equals(name))
		{
			rtbTypeName = "dreal";

		}
		else if ("Boolean".equals(name))
		{
			rtbTypeName = "boolean";

		}
		else if ("Integer".equals(name))
		{
			rtbTypeName = "int";
		}

		for (Iterator<MBaseClassRef> i = cl.getSuperClasses().iterator(); rtbTypeName == null && i.hasNext();)
		{
			rtbTypeName = getType(i.next().getValue(directory));
		}

		return rtbTypeName;
	}

	/**
	 * Scale applied to positions
	 */
	public float getScale()
	{
		return scale;
	}

	public float[] getTranslation()
	{
		return translation;
	}

	public float[] transfoExtent(Placement placement)
	{
		if (placement == null)
		{
			return null;
		}

		// The arithmetic treats p as two corners and returns the translated origin plus width and
		// height, all scaled: p = {0, 0, 20, 10} gives {1000, 1000, 200, 100}.
		float[] p = MTransformation.toExtent(placement.getTransformation().getBounds());
		return scale(new float[] { p[0] + translation[0], p[1] + translation[1], p[2] - p[0], p[3] - p[1] });
	}

	public float[] transfoInstExtent(Placement placement)
	{
		if (placement == null)
		{
			return null;
		}

		float[] p = MTransformation.toExtent(placement.getTransformation().getBounds());
		// Subtracts the translation instead, so the same p gives {-1000, -1000, 200, 100}.
		return scale(new float[] { p[0] - translation[0], p[1] - translation[1], p[2] - p[0], p[3] - p[1] });
	}

	public float[] getPoints(MConnection connection)
	{
		// Points are read as x,y pairs, so (5, -2) becomes (1050, 980).
		float[] points = connection.getLine().getPoints();
		for (int i = 0; i < points.length; i += 2)
		{
			points[i] = (points[i] + translation[0]) * scale;
			points[i + 1] = (points[i + 1] + translation[1]) * scale;
		}
		return points;
	}

	public float[] scale(float[] p)
	{
		// Scales the given array in place and returns it, so callers see their own array changed.
		for (int i = 0; i < p.length; i++)
		{
			p[i] *= scale;
		}
		return p;
	}

	/**
	 * This returns the Midalor enumeration type to use
	 */
	public String getEnumerationTypeName(MBaseClass baseClass)
	{
		return "Midalor_" + baseClass.getName();
	}

	/*
	 * Returns rtb parameters for the given class, including inherited parameters.
	 */
	public List<ParameterMapping> getRtbParameters(MBaseClass cl)
	{
		List<ParameterMapping> mappings = new ArrayList<ParameterMapping>();

		// The class's own mappings come first, then each superclass's, recursively. Duplicates are
		// kept, so first-match searches prefer the class's own entry.
		List<ParameterMapping> own = rtbParameters.get(getModelName(cl));
		if (own != null)
		{
			mappings.addAll(own);
		}
		
		for (MBaseClassRef baseClassRef : cl.getSuperClasses())
		{
			mappings.addAll(getRtbParameters(baseClassRef.getValue(directory)));
		}

		return mappings;
	}

	public String getParameterValueId(MBaseClass baseClass, MComponent component)
	{
		List<ParameterMapping> mapping = getRtbParameters(baseClass);

		if (mapping == null || mapping.size() <= 0)
		{
			return null;
		}

		for (ParameterMapping parameterMapping : mapping)
		{
			// The first mapping whose mapOn equals the component's name wins, and its id is the R
			// id of the RTBuilder parameter name.
			if (parameterMapping.mapOn.equals(component.getName()))
			{
				return getInstanceId(parameterMapping.name);
			}
		}

		return null;
	}
	
	public String interpreterValue(MBaseClass baseClass, MComponent component, String value)
	{
		List<ParameterMapping> mapping = getRtbParameters(baseClass);

		if (mapping == null || mapping.size() <= 0)
		{
			return value;
		}

		for (ParameterMapping parameterMapping : mapping)
		{
			if (parameterMapping.mapOn.equals(component.getName()))
			{
				// Uses the first '[' and the first ']'. For "v[1 2]", an array mapping returns "[1
				// 2]" and a plain one returns "1 2"; without both brackets the value comes back as
				// is.
				int open = value.indexOf('[');
				int close = value.indexOf(']');
				if (parameterMapping.isArray)
				{
					if (open >= 0 && close >= 0)
					{
						return value.substring(open, close+1);
					}
					return value;
				}

				if (open >= 0 && close >= 0)
				{
					return value.substring(open+1, close);
				}
				return value;
			}
		}

		return value;
				
	}
	
	public boolean checkPort(MBaseClass cl, MComponent component)
	{
		// Hidden ports are looked up by the simple class name, not the RTBuilder name; false means
		// the port is listed as hidden.
		List<String> hiddens = rtbHiddens.get(cl.getName());
		String portName = component.getName();
		
		if (hiddens != null)
		{
			for (String hidden : hiddens)
			{
				if (portName.equals(hidden))
				{
					return false;
				}
			}
		}
		
		return true;		
	}

}
