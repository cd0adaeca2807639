/*
 * Writes a Modelica library into a temporary folder, loads it with MidalorLibFactory, and
 * serializes one class with RTBuilderSerializer.writeGPModel under the fixed MAPPING. The XML is
 * then parsed into doc, and at queries it with XPath. export must run before at, and each export
 * replaces doc. LIBRARY is public because AdaptatorTest reads the same classes.
 */
package zendedor;

import static org.junit.Assert.assertEquals;

import com.geensoft.midalor.model.MidalorDirectory;
import com.geensoft.midalor.transfo.MidalorLib;
import com.geensoft.midalor.transfo.MidalorLibFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class RTBuilderSerializerTest {
  /** Two Gain blocks wired output to input, the model's port inherited from Base. */
  public static final String LIBRARY = "package P\n"
      + "  connector RealInput = input Real;\n"
      + "  connector RealOutput = output Real;\n"
      + "  block Gain \"y = k*u\"\n"
      + "    parameter Real k = 1;\n"
      + "    RealInput u annotation(Placement(transformation(extent={{-120,-10},{-100,10}})));\n"
      + "    RealOutput y annotation(Placement(transformation(extent={{100,-10},{120,10}})));\n"
      + "  equation\n"
      + "    y = k*u;\n"
      + "  end Gain;\n"
      + "  partial model Base\n"
      + "    RealOutput out1 annotation(Placement(transformation(extent={{100,-10},{120,10}})));\n"
      + "  end Base;\n"
      + "  model Top\n"
      + "    extends Base;\n"
      + "    Gain g1(k=2.5) annotation(Placement(transformation(extent={{-60,-10},{-40,10}})));\n"
      + "    Gain g2 annotation(Placement(transformation(extent={{40,-10},{60,10}})));\n"
      + "  equation\n"
      + "    connect(g2.u, g1.y) annotation(Line(points={{40,5},{0,5},{0,0},{-38,0}}));\n"
      + "  end Top;\n"
      + "end P;\n";

  /**
   * The default library receives unmapped top classes. The block library maps Gain's k to K, and
   * Filter's a to array parameter A, b to B and m to M; it also hides Filter's reset.
   */
  private static final String MAPPING = "<mapping><library name='Dymola_tmp' default='yes'/>"
      + "<library name='Dymola_Blocks'><model name='Gain'><parameter name='K' mapOn='k'/></model>"
      + "<model name='Filter'><arrayparameter name='A' mapOn='a'/><parameter name='B' mapOn='b'/>"
      + "<parameter name='M' mapOn='m'/><hidden name='reset'/></model></library></mapping>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final XPath xpath = XPathFactory.newInstance().newXPath();
  private Document doc;

  private String at(String path) throws Exception {
    // evaluate returns the string value, so count() comes back as text such as "2".
    return xpath.evaluate(path, doc);
  }

  private void export(String library, String className) throws Exception {
    Files.write(new File(folder.getRoot(), "lib.mo").toPath(), library.getBytes(StandardCharsets.UTF_8));
    MidalorLib lib = new MidalorLibFactory().loadLibrary(folder.getRoot(), new MidalorDirectory[] {null});
    RTBuilderConfiguration conf = new RTBuilderConfiguration(lib, new ByteArrayInputStream(MAPPING.getBytes(StandardCharsets.UTF_8)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    RTBuilderSerializer.writeGPModel(out, lib.getBaseClass(className), conf);
    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  public void exportsModelsBlocksPortsParametersAndConnections() throws Exception {
    // Only Gain and Top are exported, so the partial Base is not exported as a model of its own.
    export(LIBRARY, "P.Top");
    assertEquals("2", at("count(/package/model)"));
    String gain = at("//model[@name='Gain']/@id");
    assertEquals("Dymola_Blocks", at("//model[@id='" + gain + "']/library/@name"));
    // Modelica Real ports get the type dreal.
    assertEquals("in dreal", at("//model[@id='" + gain + "']/port[@name='u']/direction") + " " + at("//model[@id='" + gain + "']/port[@name='u']/type"));
    assertEquals("out", at("//model[@id='" + gain + "']/port[@name='y']/direction"));
    // the port of the superclass is the top model's own
    assertEquals("out", at("//model[@name='Top']/port[@name='out1']/direction"));
    String g1 = at("//block[property='g1']/@id");
    String g2 = at("//block[property='g2']/@id");
    assertEquals(gain + gain, at("//block[@id='" + g1 + "']/modelref/@ref") + at("//block[@id='" + g2 + "']/modelref/@ref"));
    // The value is found through the id of Gain's K parameter. g2 has no modifier, so it gets no
    // parameterValue at all.
    assertEquals("2.5", at("//block[@id='" + g1 + "']/modelref/parameterValue[@ref=//model[@id='" + gain + "']/parameter[@name='K']/@id]"));
    assertEquals("0", at("count(//block[@id='" + g2 + "']/modelref/parameterValue)"));
    // connect(g2.u, g1.y) starts at the output; its points are reversed and the ends snapped
    // onto the blocks: g1 spans x 400..600, g2 1400..1600 (translation 100, scale 10)
    String port = "//model[@id='" + gain + "']/port[@name='%s']/@id";
    assertEquals(at(String.format(port, "y")) + g1, at("//connection/start/@port") + at("//connection/start/@instance"));
    assertEquals(at(String.format(port, "u")) + g2, at("//connection/stop/@port") + at("//connection/stop/@instance"));
    // The reversed points (-38,0),(0,0),(0,5),(40,5) map to x 620,1000,1000,1400 and y
    // 1000,1000,1050,1050. The start snaps from 620 onto g1's edge at 600, which gives segments of
    // 400, 50 and 400.
    assertEquals("600 1000 horizontal", at("//initialPoint/@x") + " " + at("//initialPoint/@y") + " " + at("//initialPoint/@firstSegment"));
    assertEquals("400 50 400", at("//segment[1]/@value") + " " + at("//segment[2]/@value") + " " + at("//segment[3]/@value"));
  }

  @Test
  public void exportsInstancesPortsAndConnectionsWithoutPlacementOrLine() throws Exception {
    String library = LIBRARY.replace("RealInput u annotation(Placement(transformation(extent={{-120,-10},{-100,10}})));", "RealInput u;")
        .replace("Gain g2 annotation(Placement(transformation(extent={{40,-10},{60,10}})));", "Gain g2;")
        .replace("connect(g2.u, g1.y) annotation(Line(points={{40,5},{0,5},{0,0},{-38,0}}));",
            "connect(g2.y, g1.u) annotation(Line(points={{62,0},{80,0},{80,20},{-120,20},{-120,0}}));\n    connect(g1.y, g2.u);");
    export(library, "P.Top");
    // Without a placement g2 has no position. g1 keeps one port position, for y, because u lost
    // its placement.
    assertEquals("0 1", at("count(//block[property='g2']/position)") + " " + at("count(//block[property='g1']/modelref/positionPort)"));
    // g2 has no placement: its end is not snapped
    assertEquals("1620 1000 horizontal", at("//connection[1]/initialPoint/@x") + " " + at("//connection[1]/initialPoint/@y") + " " + at("//connection[1]/initialPoint/@firstSegment"));
    assertEquals("4", at("count(//connection[1]/segment)"));
    // A connect without a Line annotation gets neither an initial point nor segments.
    assertEquals("0 0", at("count(//connection[2]/initialPoint)") + " " + at("count(//connection[2]/segment)"));
  }

  @Test
  public void appliesMappingRules() throws Exception {
    String library = "package R\n"
        + "  connector RealInput = input Real;\n"
        + "  type Mode = enumeration(off, on);\n"
        + "  block Filter\n"
        + "    parameter Real a[2] = {0, 0};\n"
        + "    parameter Real b[2] = {0, 0};\n"
        + "    parameter Mode m = Mode.off;\n"
        + "    RealInput u annotation(Placement(transformation(extent={{-120,-10},{-100,10}})));\n"
        + "    RealInput reset annotation(Placement(transformation(extent={{-10,-120},{10,-100}})));\n"
        + "  end Filter;\n"
        + "  model Stage\n"
        + "    Filter f(a={1,2}, b={3,4}, m=Mode.on);\n"
        + "  end Stage;\n"
        + "  model Top\n"
        + "    Stage s;\n"
        + "  end Top;\n"
        + "end R;\n";
    export(library, "R.Top");
    // hidden ports: neither a port of the model nor a port position on its block
    assertEquals("1 u", at("count(//model[@name='Filter']/port)") + " " + at("//model[@name='Filter']/port/@name"));
    assertEquals("1", at("count(//block[property='f']/modelref/positionPort)"));
    // array parameters keep their brackets, others lose them; enumerations name their type
    String values = "//block[property='f']/modelref/parameterValue[@ref=//model[@name='Filter']/parameter[@name='%s']/@id]";
    assertEquals("[1,2]", at(String.format(values, "A")));
    assertEquals("3,4", at(String.format(values, "B")));
    assertEquals("Midalor_Mode#on", at(String.format(values, "M")));
    // the top model goes into the default library with dt and tick, an unmapped inner model into
    // none, using the libraries of its blocks
    assertEquals("Dymola_tmp", at("//model[@name='Top']/library/@name"));
    // Only the top model in the default library gets the dt and tick declarations.
    assertEquals("constant dreal dt := 0.1; shared boolean tick;", at("//model[@name='Top']/property[@name='declarations']"));
    assertEquals("0", at("count(//model[@name='Stage']/library)"));
    // Stage is not mapped, so it gets no library, only a use clause for the library of its block
    // f.
    assertEquals("use Dymola_Blocks; ", at("//model[@name='Stage']/property[@name='declarations']"));
    // a mapped top class keeps its own library
    export(library, "R.Filter");
    assertEquals("Dymola_Blocks", at("//model[@name='Filter']/library/@name"));
    // A mapped class exported as top gets empty declarations.
    assertEquals("", at("//model[@name='Filter']/property[@name='declarations']"));
  }
}
