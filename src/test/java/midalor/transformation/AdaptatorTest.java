/*
 * Writes the library shared from RTBuilderSerializerTest to lib.mo, reads class P.Top with
 * MidalorToGMModel.readClass, passes it through Adaptator.transform, and checks the resulting
 * ports, instances, parameters, back references and link.
 */
package midalor.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.geensoft.ab.simulink30.gpmodeller.Direction;
import com.geensoft.ab.simulink30.gpmodeller.GMInstance;
import com.geensoft.ab.simulink30.gpmodeller.GMLink;
import com.geensoft.ab.simulink30.gpmodeller.GMModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import midalor2gmmodel.MidalorToGMModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zendedor.RTBuilderSerializerTest;

public class AdaptatorTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The class read as a GM model (as openMidalor does), then adapted to the host's GM model. */
  @Test
  public void transformsTheClassRead() throws Exception {
    File file = folder.newFile("lib.mo");
    Files.write(file.toPath(), RTBuilderSerializerTest.LIBRARY.getBytes(StandardCharsets.UTF_8));
    // readClass takes the folder that holds lib.mo and the qualified class name.
    GMModel top = new Adaptator().transform(MidalorToGMModel.readClass(file.getParent(), "P.Top"));
    assertEquals("P.Top", top.getPropertyNamed("qualifiedName"));
    // out1 is declared in Base and reaches Top only through extends.
    assertEquals("out1", top.getPorts().get(0).getName());
    assertEquals(Direction.OUT, top.getPorts().get(0).getDirection());
    GMInstance g1 = top.getInstances().get(0);
    assertEquals("g1 g2", g1.getName() + " " + top.getInstances().get(1).getName());
    // The modifier k=2.5 becomes an instance property, as a string.
    assertEquals("2.5", g1.getPropertyNamed("k"));
    assertEquals("P.Gain", g1.getGmmodel().getPropertyNamed("qualifiedName"));
    // Each instance has its own model object, which points back to it and to the adapted root.
    assertSame(g1, g1.getGmmodel().getUniqInstance());
    assertSame(top, g1.getGmmodel().getTopModel());
    assertSame(top, g1.getFatherModel());
    assertEquals("u y", g1.getPorts().get(0).getName() + " " + g1.getPorts().get(1).getName());
    GMLink link = top.getLinks().get(0);
    // connect(g2.u, g1.y) is turned around: the source is g1's second port, y, and the destination
    // is g2's u.
    assertSame(g1.getPorts().get(1), link.getSrcPort());
    assertEquals("g2 u", link.getDestPort().getInstance().getName() + " " + link.getDestPort().getName());
  }
}
