/*
 * Writes a Midalor class, and the classes it instantiates, as one XML document through a SAX
 * TransformerHandler. writeGPModel opens the package element, and writeModel emits one model
 * element per class. writeModel recurses through component classes, and a shared alreadyGen set
 * keeps each class to a single model element. A class with no library gets instance blocks, ports
 * and connections; a library class gets only its ports. Every walk over components also follows
 * the superclasses while keeping the class being written as context, so inherited components and
 * connections are written under the subclass.
 */
package zendedor;

import com.geensoft.midalor.ast.component.ASTInputOutput;
import com.geensoft.midalor.ast.structure.MRestriction;
import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.model.MBaseClassRef;
import com.geensoft.midalor.model.MComponent;
import com.geensoft.midalor.model.MConnection;
import com.geensoft.midalor.model.MParameter;
import com.geensoft.midalor.model.MParameterDefinition;
import com.geensoft.midalor.model.MidalorDirectory;
import com.geensoft.midalor.model.MidalorUtil;
import com.geensoft.midalor.transfo.MidalorLib;
import com.geensoft.midalor.transfo.MidalorLibFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import zendedor.RTBuilderConfiguration.ParameterMapping;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializes a Midalor class and the classes it instantiates into one XML document: a package
 * element holding a flat list of model elements.
 */
public class RTBuilderSerializer {
  /**
   * One factory is shared by all calls. Each call to writeGPModel asks it for a new handler, so no
   * handler state carries over between documents.
   */
  private static SAXTransformerFactory outputFactory = (SAXTransformerFactory)SAXTransformerFactory.newInstance();

  /**
   * Opens the file and delegates to the stream overload. That overload does not close the stream,
   * so this method does.
   */
  public static void writeGPModel(File file, MBaseClass cl, RTBuilderConfiguration conf) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    // The stream is closed whether writing returns normally or throws.
    try {
      writeGPModel(out, cl, conf);
    }
    finally {
      out.close();
    }
  }
  
  /**
   * SAX and transformer configuration errors are thrown as IOExceptions, as the stream may hold a
   * partial document.
   */
  public static void writeGPModel(OutputStream out, MBaseClass cl, RTBuilderConfiguration conf) throws IOException {
    // Output properties are set before setResult and startDocument so they apply to the whole
    // document. The indent-amount key is in the Xalan namespace and asks for two-space
    // indentation.
    try {
      TransformerHandler handler = outputFactory.newTransformerHandler();
      Transformer serializer = handler.getTransformer();
      serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
      serializer.setOutputProperty(OutputKeys.INDENT,"yes");
      serializer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
      handler.setResult(new StreamResult(out));
      handler.startDocument();
      handler.startElement(null, "package", "package", null);
      // The set starts empty, so after writeModel adds the top class it holds exactly one entry.
      // writeModel relies on that size to recognise the top model.
      Set<MBaseClass> alreadyGen = new HashSet<MBaseClass>();
      writeModel(handler, cl, conf, alreadyGen);
      handler.endElement(null, "package", "package");
      handler.endDocument();
    } catch (SAXException e) {
      throw new IOException(e);
    } catch (TransformerConfigurationException e) {
      throw new IOException(e);
    }
  }

  /**
   * Set.add returns false for a class already written, which stops repeats and cycles between
   * classes. The model element is closed before writeModels recurses, so nested models come out as
   * siblings under package rather than nested inside each other.
   */
  private static void writeModel(TransformerHandler handler, MBaseClass cl, RTBuilderConfiguration conf, Set<MBaseClass> alreadyGen) throws SAXException {
    // Check if already generated
    if (!alreadyGen.add(cl)) {
      // Already generated
      return;
    }
    
    // Generate gp model
    AttributesImpl attrs = new AttributesImpl();
    // The id from getModelId is the same one writeModelRef later puts in a modelref "ref"
    // attribute, which is what links an instance block to its model element.
    attrs.addAttribute(null, "id", "id", null, conf.getModelId(cl));
    String name = conf.getModelName(cl);
    attrs.addAttribute(null, "name", "name", null, name);
    // natureProcessus is always written as "0".
    attrs.addAttribute(null, "natureProcessus", "natureProcessus", null, "0");
    handler.startElement(null, "model", "model", attrs);
    element(handler, "class", "Model");
    String library = conf.getLibrary(cl);
    String useDeclaration = getUseDeclaration(cl, conf);
    String usedLibrary;
    // Only the first class written can meet size()==1. For example, a top class with no library
    // gets the default library name and the dt/tick declarations appended. A nested class with no
    // library gets a null usedLibrary, so no library element is written for it.
    if (library == null && alreadyGen.size() == 1) {
      // Top model to generate => don't use loaded library but generate all in the current package
      usedLibrary = conf.getDefaultLibraryName();
      // Add the dt constant declaration
      useDeclaration = useDeclaration + "constant dreal dt := 0.1; shared boolean tick;";
    }
    else {
      // Use the RTBuilder library or the current library defined in a parent
      usedLibrary = library;
    }
    // Console trace of the library chosen for each model, written once per class.
    System.out.print(usedLibrary +" Library for "+cl.getRestriction()+" "+cl.getQualifiedName());
    System.out.println(" -> "+name);
    if (usedLibrary != null) {
      element(handler, "library", null, "name", usedLibrary);
    }
    // The model extent is the same configured x/y for every model.
    element(handler, "extent", null, "x", String.valueOf(conf.getModelX()), "y", String.valueOf(conf.getModelY()));
    element(handler, "property", name, "name", "modelName");
    element(handler, "property", useDeclaration, "name", "declarations");
    // Each mapped parameter becomes a parameter element whose id comes from its name. Its type is
    // looked up by serializeTypeParameter from the component named by mapOn.
    List<ParameterMapping> parameters = conf.getRtbParameters(cl);
    if (parameters != null) {
      for (ParameterMapping item : parameters) {
        AttributesImpl attrsParam = new AttributesImpl();
        attrsParam.addAttribute(null, "id", "id", null, conf.getInstanceId(item.name));
        attrsParam.addAttribute(null, "name", "name", null, item.name);
        handler.startElement(null, "parameter", "parameter", attrsParam);
        serializeTypeParameter(handler, cl, conf, item);
        handler.endElement(null, "parameter", "parameter");
      }
    }
    // This tests library, not usedLibrary, so the top model still gets full content even though
    // usedLibrary was set to the default name.
    if (library == null) {
      // Create instances of the model
      writeInstances(handler, cl, cl, conf);
      
      // Create ports 
      writePorts(handler, cl, cl, conf);
      
      // Create connections
      writeConnections(handler, cl, cl, conf);
      
      // End of model element
      handler.endElement(null, "model", "model");
      
      // Write inner models
      writeModels(handler, cl, conf, alreadyGen);
    }
    else {
      // Library model => only output ports
      writePorts(handler, cl, cl, conf);
      
      // End of model element
      handler.endElement(null, "model", "model");
    }
  }

  /**
   * Recurses only into component classes that pass the same filter writeInstances uses: not a
   * connector, not a parameter, not a TYPE restriction, and not a proxy name. That gives every
   * instance block a model element somewhere in the package. Superclasses are walked with the
   * superclass itself as cl, so their own components are reached too.
   */
  private static void writeModels(TransformerHandler handler, MBaseClass cl, RTBuilderConfiguration conf, Set<MBaseClass> alreadyGen) throws SAXException {
    // Add components
    List<MComponent> components = cl.getComponents();
    for (MComponent component : components) {
      if (component.getBaseClass().getValue(conf.getDirectory()).getRestriction() == MRestriction.CONNECTOR) {
        ;
      }
      else {
        if (! component.isParameter()) {
          if (component.getBaseClass().getValue(conf.getDirectory()).getRestriction() != MRestriction.TYPE) {
            if (isNotAProxyModel(component.getBaseClass().getValue(conf.getDirectory()).getName())) {
              // Some external components to be inserted in the model
              writeModel(handler, component.getBaseClass().getValue(conf.getDirectory()), conf, alreadyGen);
            }
          }
        }
      }
    }
    // Add superclass elements
    List<MBaseClassRef> superClasses = cl.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      writeModels(handler, classRef.getValue(conf.getDirectory()), conf, alreadyGen);
    }     
  }

  /**
   * originalCl is passed through unchanged, so connections declared in a superclass are resolved
   * and given ids in the context of the class being written.
   */
  private static void writeConnections(TransformerHandler handler, MBaseClass originalCl, MBaseClass cl, RTBuilderConfiguration conf) throws SAXException {
    // Add connections
    List<MConnection> connections = cl.getConnections();
    for (MConnection connection : connections) {
      writeConnection(handler, originalCl, connection, conf);
    }     
    // Add superclass elements
    List<MBaseClassRef> superClasses = cl.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      writeConnections(handler, originalCl,  classRef.getValue(conf.getDirectory()), conf);
    }     
  }

  /**
   * Components whose class has the CONNECTOR restriction are the model's ports. All other
   * components are handled as instances or parameters elsewhere.
   */
  private static void writePorts(TransformerHandler handler, MBaseClass originalCl, MBaseClass cl, RTBuilderConfiguration conf) throws SAXException {
    // Add components
    List<MComponent> components = cl.getComponents();
    for (MComponent component : components) {
      if (component.getBaseClass().getValue(conf.getDirectory()).getRestriction() == MRestriction.CONNECTOR) {
        // Connectors
        writePort(handler, originalCl, component, conf);
      }
    }
    // Add superclass elements
    List<MBaseClassRef> superClasses = cl.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      writePorts(handler, originalCl, classRef.getValue(conf.getDirectory()), conf);
    }     
  }

  /**
   * An instance block is written for each component that is not a connector, not a parameter, not
   * TYPE-restricted and not a proxy model. Inherited components are included through the
   * superclass recursion.
   */
  private static void writeInstances(TransformerHandler handler, MBaseClass originalClass, MBaseClass cl, RTBuilderConfiguration conf) throws SAXException {
    // Add components
    List<MComponent> components = cl.getComponents();
    for (MComponent component : components) {
      MBaseClass componentClass = component.getBaseClass().getValue(conf.getDirectory());
      if (componentClass.getRestriction() == MRestriction.CONNECTOR) {
        ;
      }
      else {
        if (! component.isParameter()) {
          if (componentClass.getRestriction() != MRestriction.TYPE) {
            String className = componentClass.getName();
            if (isNotAProxyModel(className)) {
              // Some other components to be inserted in the model
              writeInstance(handler, originalClass, component, conf);
            }
          }
        }
      }
    }
    // Add superclass elements
    List<MBaseClassRef> superClasses = cl.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      writeInstances(handler, originalClass,  classRef.getValue(conf.getDirectory()), conf);
    }     
  }

  /**
   * Returns false for four fixed adapter class names. Components of those classes get no block or
   * model, and writeConnection reroutes connections that end on them.
   */
  private static boolean isNotAProxyModel(String className) {
    if (className.equals("InputAdapter_re") || className.equals("OutputPortAdapterHeld_re") ||
        className.equals("System") || className.equals("Enable_re")) {
      return false;
    }
    return true;
  }

  /**
   * Writes a type element for each component named param.mapOn found in this class or any
   * superclass. If nothing matches, the parameter has no type. If several classes in the chain
   * declare that name, several type elements are written.
   */
  private static void serializeTypeParameter(TransformerHandler handler, MBaseClass cl,
      RTBuilderConfiguration conf, ParameterMapping param) throws SAXException {
    List<MComponent> components = cl.getComponents();
    for (MComponent component : components) {
      if (component.getName().equals(param.mapOn)) {
        element(handler, "type", conf.getType(component.getBaseClass().getValue(conf.getDirectory())));
      }
    }
    List<MBaseClassRef> superClasses = cl.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      serializeTypeParameter(handler, classRef.getValue(conf.getDirectory()), conf, param);
    }     
  }
  
  /**
   * Walks parameter components of the class and its superclasses. It casts each one to
   * MParameterDefinition and writes it in the context of originalClass.
   */
  private static void writeParameters(TransformerHandler handler, MBaseClass originalClass, MBaseClass cl, RTBuilderConfiguration conf) throws SAXException {
    // Add parameters
    List<MComponent> components = cl.getComponents();
    for (MComponent component : components) {
      if (component.isParameter()) {
        writeParameter(handler, originalClass, (MParameterDefinition)component, conf);
      }
    }
    List<MBaseClassRef> superClasses = cl.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      writeParameters(handler, originalClass,  classRef.getValue(conf.getDirectory()), conf);
    }     
  }

  /**
   * Enumeration-typed parameters get the type "Midalor_" followed by the enumeration type name.
   * All others use the mapped type from conf.getType.
   */
  private static void writeParameter(TransformerHandler handler, MBaseClass cl, MParameterDefinition component, RTBuilderConfiguration conf) throws SAXException {
    AttributesImpl attrs = new AttributesImpl();
    attrs.addAttribute(null, "id", "id", null, conf.getInstanceId(cl, component));
    attrs.addAttribute(null, "name", "name", null, conf.getInstanceName(cl, component));
    handler.startElement(null, "parameter", "parameter", attrs);
    String type = conf.getType(component.getBaseClass().getValue(conf.getDirectory()));
    if (component.getBaseClass().getValue(conf.getDirectory()).getRestriction() == MRestriction.ENUMERATION) {
      element(handler, "type", "Midalor_"+conf.getEnumerationTypeName(component.getBaseClass().getValue(conf.getDirectory())));
    }
    else {
      element(handler, "type", type);
    }
    handler.endElement(null, "parameter", "parameter");
  }

  /**
   * Builds the declarations text from the libraries of direct and inherited component classes,
   * minus the class's own library. For example, components from libraries A and B in a class
   * belonging to A give "use B; ". Because a HashSet is iterated, the order of the use clauses is
   * not fixed.
   */
  private static String getUseDeclaration(MBaseClass cl, RTBuilderConfiguration conf) {
    HashSet<String> libraries = new HashSet<String>();
    libraries(cl, conf, libraries);
    // When the class has no library this removes null, which is never in the set, because
    // libraries() only adds non-null names.
    libraries.remove(conf.getLibrary(cl));
    StringBuffer buf = new StringBuffer();
    for (String lib : libraries) {
      buf.append("use ");
      buf.append(lib);
      buf.append("; ");
    }
    return buf.toString();
  }

  /**
   * Accumulates into the caller's set with the same component filter as writeInstances, so only
   * instantiated component classes contribute. Duplicate library names collapse in the set.
   */
  private static void libraries(MBaseClass cl, RTBuilderConfiguration conf, HashSet<String> libraries) {
    // Add component libraries
    List<MComponent> components = cl.getComponents();
    for (MComponent component : components) {
      if (component.getBaseClass().getValue(conf.getDirectory()).getRestriction() == MRestriction.CONNECTOR) {
        ;
      }
      else {
        if (! component.isParameter()) {
          if (component.getBaseClass().getValue(conf.getDirectory()).getRestriction() != MRestriction.TYPE) {
            String library = conf.getLibrary(component.getBaseClass().getValue(conf.getDirectory()));
            if (library != null) {
              libraries.add(library);
            }
          }
        }
      }
    }
    // Add superclass libraries
    List<MBaseClassRef> superClasses = cl.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      libraries(classRef.getValue(conf.getDirectory()), conf, libraries);
    }
  }

  /**
   * Each endpoint is resolved with searchComponents. One result is a port of cl itself, so the
   * instance stays null. Two results are an instance followed by its port. Any other count is
   * reported as a warning and leaves the port null, which ends the method at the null check below.
   */
  private static void writeConnection(TransformerHandler handler, MBaseClass cl, MConnection connection, RTBuilderConfiguration conf) throws SAXException {
    MComponent source = null;
    MComponent sourcePort = null;
    MComponent target = null;
    MComponent targetPort = null;
    List<MComponent> components = MidalorUtil.searchComponents(conf.getDirectory(), cl, connection.getSource());
    if (components.size() == 1) {
      sourcePort = components.get(0);
    }
    else if (components.size() == 2) {
      source = components.get(0);
      sourcePort = components.get(1);
    }
    else {
      System.err.println("Warning: components size : "+components.size());
    }
    components = MidalorUtil.searchComponents(conf.getDirectory(), cl, connection.getTarget());
    if (components.size() == 1) {
      targetPort = components.get(0);
    }
    else if (components.size() == 2) {
      target = components.get(0);
      targetPort = components.get(1);
    }
    else {
      System.err.println("Warning: components size : "+components.size());
    }
    if (sourcePort == null || targetPort == null) {
      return;
    }
    // This also matches two references to the same port on cl itself, where both instances are
    // null.
    if (source == target && sourcePort == targetPort) {
      System.err.println("Connection on same ports: "+targetPort.getName());
      // Strange things, nothing to do
      return;
    }
    // A false result means the endpoints are swapped, so that source and sourcePort describe the
    // output side. The point list is reversed further down to follow the same swap.
    boolean connectionDirection = getDirection(conf, sourcePort, source, targetPort, target);
    if (!connectionDirection) {
      MComponent temp = sourcePort;
      sourcePort = targetPort;
      targetPort = temp;
      temp = source;
      source = target;
      target = temp;
    }
    // Any endpoint still without an instance after the swap is a port of the enclosing class. Such
    // connections write nothing.
    if (source == null || target == null) {
      // Not supported: directly connect the input sourcePort to the output sourcePort
      return;
    }
    // An endpoint on an adapter instance is moved to a port of cl. For example, instance
    // "speed_Adapter" maps to the component "speed" of cl. The instance becomes null, so the ids
    // are those of a model port with no instance.
    String sourceName = source.getBaseClass().getValue(conf.getDirectory()).getName();
    if (!isNotAProxyModel(sourceName)) {
      sourcePort = rebranch(cl, sourcePort, source.getName()); 
      source = null;
    }
    
    String targetName = target.getBaseClass().getValue(conf.getDirectory()).getName();
    if (!isNotAProxyModel(targetName)) {
      targetPort = rebranch(cl, targetPort, target.getName());
      target = null;
    }

    // The start and stop elements carry port and instance ids resolved against cl.
    handler.startElement(null, "connection", "connection", null);
    element(handler, "start", null,
        "port", conf.getPortId(cl, sourcePort, source),
        "instance", conf.getInstanceId(cl, source));
    element(handler, "stop", null,
        "port", conf.getPortId(cl, targetPort, target),
        "instance", conf.getInstanceId(cl, target));
    // Points are x,y pairs, so fewer than 4 floats means fewer than two points.
    float[] points = conf.getPoints(connection);
    if (points.length < 4) {
      // A connect with no Line annotation has no drawn path: start and stop only
      handler.endElement(null, "connection", "connection");
      return;
    }
    if (!connectionDirection) {
      // Reversing keeps the path running from the new source after the swap above.
      points = inversePoints(points);
    }
    // The first point is snapped onto the source rectangle before it is written as the initial
    // point, and the last onto the target rectangle. Extent x,y,w,h becomes corners x1,y1,x2,y2.
    if (source != null && source.getPlacement() != null) {
      // Source component
      float[] extent = conf.transfoExtent(source.getPlacement());
      // The point is copied into a two-element array because projectPointOnRectangle works on that
      // array. The projected values are then written back into points.
      float[] point = new float[] {points[0], points[1]};
      PartialGeometry.projectPointOnRectangle(point, new float[] {extent[0], extent[1], extent[0]+extent[2], extent[1]+extent[3]});
      points[0] = point[0];
      points[1] = point[1];
    }
    // The first segment's orientation is decided by comparing the first point with the second.
    String direction;
    if (isHorizontal(points,0)) {
      direction = "horizontal";
    }
    else {
      direction = "vertical";
    }
    element(handler, "initialPoint", null,
        "x", String.valueOf(conf.limitPortX(points[0])),
        "y", String.valueOf(conf.limitPortY(points[1])),
        "firstSegment", direction);
    // One segment per consecutive point pair.
    for (int i=0; i<points.length-2; i+=2) {
      // On the last pass the final point is snapped onto the target rectangle before it is used in
      // this segment's length. For example, 3 points (6 floats) give passes i=0 and i=2, and the
      // snap happens at i=2.
      if (i == points.length - 4) {
        if (target != null && target.getPlacement() != null) {
          // Target component
          float[] extent = conf.transfoExtent(target.getPlacement());
          float[] point = new float[] {points[i+2], points[i+3]};
          PartialGeometry.projectPointOnRectangle(point, new float[] {extent[0], extent[1], extent[0]+extent[2], extent[1]+extent[3]});
          points[i+2] = point[0];
          points[i+3] = point[1];
        }
      }
      // A segment value is the signed difference along its axis, truncated to int. For example,
      // (10,20) to (40,20) is horizontal and gives 30, while (40,20) to (40,5) is vertical and
      // gives -15.
      int segmentValue;
      if (isHorizontal(points,i/2)) {
        segmentValue = (int)(points[i+2]-points[i]);
      }
      else {
        segmentValue = (int)(points[i+3]-points[i+1]);
      }
      element(handler,"segment", null, "value", String.valueOf(segmentValue));
    }
    handler.endElement(null, "connection", "connection");
  }

  /**
   * Strips everything from "_Adapter" onward in the instance name and returns the component of cl
   * with the remaining name. If the suffix is missing or no component matches, the given port is
   * returned unchanged.
   */
  private static MComponent rebranch(MBaseClass cl, MComponent source, String portName) {
    int adapterIndex = portName.indexOf("_Adapter");
    if (adapterIndex < 0) {
      return source;
    }
    portName = portName.substring(0, adapterIndex);
    Iterator<MComponent> it = cl.getComponents().iterator();
    while (it.hasNext()) {
      MComponent component = it.next();
      if (component.getName().equals(portName)) {
        return component;
      }
    }
    return source;
  }

  /**
   * Reverses the order of the x,y pairs in place and returns the same array. For 3 points (6
   * floats), pairs 0 and 4 are swapped, then i=2 and j=2 end the loop, leaving the middle pair in
   * place.
   */
  private static float[] inversePoints(float[] points) {
    for (int i=0, j=points.length-2; i<j; i+=2, j=points.length-(i+2)) {
      switchPoint(points, i, j);
    }
    return points;
  }

  private static void switchPoint(float[] points, int i, int j) {
    float temp = points[i]; points[i] = points[j]; points[j] = temp;
    temp = points[i+1]; points[i+1] = points[j+1]; points[j+1] = temp ;
  }

  /**
   * Returns false when the endpoints must be swapped. With two instances, a swap happens only for
   * input-to-output. With a class port on either side and both ports input, a swap happens when
   * the target is the class port. Otherwise a swap happens when the source is the class port.
   */
  private static boolean getDirection(RTBuilderConfiguration conf, MComponent sourcePort, MComponent source, MComponent targetPort, MComponent target) {
    if (source != null && target != null) {
      if (sourcePort.getInputOutput(conf.getDirectory()) == ASTInputOutput.input && targetPort.getInputOutput(conf.getDirectory()) == ASTInputOutput.output) {
        // Connect target to source
        return false;
      }
    }
    else if (sourcePort.getInputOutput(conf.getDirectory()) == ASTInputOutput.input && targetPort.getInputOutput(conf.getDirectory()) == ASTInputOutput.input) {
      // If both input => not managed => output of Midalor, input of RTBuilder => the output must be an adapter
      if (target == null) {
        return false;
      }
    }
    else {
      if (source == null) {
        // Invert source and target
        return false;
      }
    }
    return true;
  }

  /**
   * index is a point index, doubled into an array offset, and compared with the next point. The
   * segment counts as horizontal when PartialGeometry reports the relative position as parallel to
   * direction 0.
   */
  private static boolean isHorizontal(float[] points, int index) {
    index *= 2;
    int direction = PartialGeometry.positionOfPointRelativeToPoint(points[index+0], points[index+1], points[index+2], points[index+3]);
    return PartialGeometry.isParallelTo(0, direction);
  }

  /**
   * Writes a block element with the instance id from cl and the component. Position is limited
   * through limitPortX and limitPortY, and width and height are truncated to int.
   */
  private static void writeInstance(TransformerHandler handler, MBaseClass cl, MComponent component, RTBuilderConfiguration conf) throws SAXException {
    float[] extent = conf.transfoInstExtent(component.getPlacement());
    AttributesImpl attrs = new AttributesImpl();
    attrs.addAttribute(null, "id", "id", null, conf.getInstanceId(cl, component));
    handler.startElement(null, "block", "block", attrs);
    
    element(handler, "class", "Instance");
    if (extent != null) {
      // Well there are midalor models that don't have extent
      element(handler, "position", null, "x", String.valueOf(conf.limitPortX(extent[0])), "y", String.valueOf(conf.limitPortY(extent[1])));
      element(handler, "extent", null, "x", String.valueOf((int)extent[2]), "y", String.valueOf((int)extent[3]));
    }
    element(handler, "property", conf.getInstanceName(cl, component), "name", "instanceName");
    
    writeModelRef(handler, cl, component, conf);

    handler.endElement(null, "block", "block");
  }

  /**
   * The ref attribute uses the model id of the component's class, matching the id written on that
   * class's model element. Only parameters with a non-null value id are written.
   */
  private static void writeModelRef(TransformerHandler handler, MBaseClass cl, MComponent component, RTBuilderConfiguration conf) throws SAXException {
    AttributesImpl attrs = new AttributesImpl();
    MBaseClass baseClass = component.getBaseClass().getValue(conf.getDirectory());
    attrs.addAttribute(null, "ref", "ref", null, conf.getModelId(baseClass));
    handler.startElement(null, "modelref", "modelref", attrs);
    
    writePortPositions(handler, component, baseClass, conf);
    
    List<MParameter> parameters = component.getParameters();
    for (MParameter parameter : parameters) {
      MParameterDefinition definition = parameter.getDefinition();
      String instanceId = conf.getParameterValueId(baseClass, definition);
      // The value as written is the input to interpreterValue below, so "2.5" stays "2.5".
      String value = MidalorUtil.toString(parameter.getValue());
      if (instanceId != null) {
        if (definition.getBaseClass().getValue(conf.getDirectory()).getRestriction() == MRestriction.ENUMERATION) {
          // Enumeration values are written as the type name, "#", and the last dotted segment of
          // the value. For example, a value ending ".fast" becomes "<typeName>#fast".
          value = conf.getEnumerationTypeName(definition.getBaseClass().getValue(conf.getDirectory())) + "#" + getEnumerationValue(parameter);
        }
        else {
          // Transform value into a list of values        
          value = conf.interpreterValue(baseClass, definition, value);
          // If the interpreted value does not start with a digit, "[" or "-", the raw value's last
          // dotted segment is used instead. For example, "true" stays "true".
          if ((value.charAt(0) < '0' || value.charAt(0) > '9')
             && value.charAt(0) != '[' && value.charAt(0) != '-') {
            // Boolean or string or/and [in, out]
            value = getEnumerationValue(parameter);
          }
        }
        element(handler, "parameterValue", value, "ref", instanceId);
      }
    }
    handler.endElement(null, "modelref", "modelref");
  }

  /**
   * Keeps only the text after the last dot, so "A.B.c" gives "c". A value without a dot is
   * returned whole, and null stays null.
   */
  private static String getEnumerationValue(MParameter parameter) {
    String value = MidalorUtil.toString(parameter.getValue());
    if (value != null) {
      int lastIndexOf = value.lastIndexOf('.');
      if (lastIndexOf != -1) {
        value = value.substring(lastIndexOf+1);
      }
    }
    return value;
  }

  /**
   * Writes one positionPort per connector of the component's class and its superclasses. The port
   * id is built from the component's class with a null instance, the same form writePort uses for
   * that class's own ports.
   */
  private static void writePortPositions(TransformerHandler handler, MComponent component, MBaseClass componentBaseClass, RTBuilderConfiguration conf)
      throws SAXException 
  {
    List<MComponent> components = componentBaseClass.getComponents();          
    for (MComponent subComponent : components) {
      if (subComponent.getBaseClass().getValue(conf.getDirectory()).getRestriction() == MRestriction.CONNECTOR) {
        float[] extent = conf.transfoExtent(subComponent.getPlacement());
        if (extent == null) {
          // Well there are midalor models that don't have extent: no position for this port
          continue;
        }
        // 1/4 positions
        int x = (int)extent[0] / 2;
        int y = (int)extent[1] / 2;
        x = conf.limitPortInstanceX(x + extent[2]/4);
        y = conf.limitPortInstanceY(y + extent[3]/4);
        // checkPort is asked with the class that declares the connector, which may be a
        // superclass. This is the same filter writePort uses, so a position is written only for a
        // port that exists.
        if (conf.checkPort(componentBaseClass, subComponent)) {
          element(handler, "positionPort", null,
              "ref", conf.getPortId(component.getBaseClass().getValue(conf.getDirectory()), subComponent, null),
              "x", String.valueOf(x), "y", String.valueOf(y));
        }
      }
    }
    // Add superclass elements
    List<MBaseClassRef> superClasses = componentBaseClass.getSuperClasses();
    for (MBaseClassRef classRef : superClasses) {
      writePortPositions(handler, component, classRef.getValue(conf.getDirectory()), conf);
    } 
  }

  /**
   * Ports rejected by checkPort produce no output at all. Their name is still computed first.
   */
  private static void writePort(TransformerHandler handler, MBaseClass cl, MComponent component, RTBuilderConfiguration conf) throws SAXException {
    float[] extent = conf.transfoExtent(component.getPlacement());
    AttributesImpl attrs = new AttributesImpl();
    String name = conf.getPortName(cl, component, null);
    if (conf.checkPort(cl, component)) {
      attrs.addAttribute(null, "id", "id", null, conf.getPortId(cl, component, null));
      attrs.addAttribute(null, "name", "name", null, name);
      handler.startElement(null, "port", "port", attrs);
      element(handler, "class", "Port");
      element(handler, "direction", component.getInputOutput(conf.getDirectory()) == ASTInputOutput.input? "in" : "out");
      String type = conf.getType(component.getBaseClass().getValue(conf.getDirectory()));
      element(handler, "type", type);
      // The position is the centre of the extent. For example, {0,0,10,20} gives (5,10) before the
      // limits are applied.
      if (extent != null) {
        // Well there are midalor models that don't have extent
        element(handler, "position", null, "x", String.valueOf(conf.limitPortX(extent[0] + extent[2] / 2.0f)), "y", String.valueOf(conf.limitPortY(extent[1] + extent[3] / 2.0f)));
      }
      element(handler, "property", name, "name", "portName");
      element(handler, "property", type, "name", "typeName");
      handler.endElement(null, "port", "port");
    }
  }

  /**
   * attrs holds name/value pairs, so it must have an even length. With no attrs, null attributes
   * are passed to startElement. A null content writes an empty element.
   */
  private static void element(TransformerHandler handler, String name, String content, String ... attrs) throws SAXException {
    AttributesImpl attributes = null;
    if (attrs.length > 0) {
      attributes = new AttributesImpl();
      for (int i=0; i<attrs.length; i+=2) {
        attributes.addAttribute(null, attrs[i], attrs[i], null, attrs[i+1]);
      }
    }
    handler.startElement(null, name, name, attributes);
    if (content != null) {
      handler.characters(content.toCharArray(), 0, content.length());
    }
    handler.endElement(null, name, name);
  }

  /**
   * Loads a library directory, picks a fixed class, builds the configuration from the mapping.xml
   * resource next to RTBuilderConfiguration, and writes test.xml. Any failure is printed, not
   * rethrown.
   */
  public static void main(String[] args) {
    try{
      MidalorLibFactory midalorLibFactory = new MidalorLibFactory();
      MidalorLib lib = midalorLibFactory.loadLibrary(new File("c:/midalor_libs"), new MidalorDirectory[0]);
      MBaseClass baseClass = lib.getBaseClass("Controllerv0_5_lib.Controllerv0_5");
      writeGPModel(new File("test.xml"), baseClass, new RTBuilderConfiguration(lib, RTBuilderConfiguration.class.getResourceAsStream("mapping.xml")));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
}
