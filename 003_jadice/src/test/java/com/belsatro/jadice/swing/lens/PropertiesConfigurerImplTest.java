/*
 * Checks that lens tools made through Jadice.create on the event dispatch thread take their
 * settings from properties passed to JadicePropertiesConfiguration, turning percentages into scale
 * factors. Each test configures its own properties before creating the tool, and a one-element
 * array carries the tool out of the lambda.
 */
package com.belsatro.jadice.swing.lens;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.JadicePropertiesConfiguration;

import java.text.DecimalFormat;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PropertiesConfigurerImplTest {

  @Test
  public void hoverLensIsConfiguredFromPercentPreferencesWithTheLensKeyFirst() throws Exception {
    final Properties preferences = new Properties();
    preferences.setProperty("jadice.lens.default-scale", "200");
    preferences.setProperty("jadice.hover-lens.default-scale", "300");
    preferences.setProperty("jadice.hover-lens.minimum-scale", "50");
    JadicePropertiesConfiguration.configure(preferences);

    final HoverLensTool[] created = new HoverLensTool[1];
    // invokeAndWait blocks until the tool exists, so created[0] is set before it is read.
    SwingUtilities.invokeAndWait(() -> created[0] = Jadice.create(HoverLensTool.class));
    final HoverLensTool lens = created[0];

    // The 200 percent from jadice.lens.default-scale is the value taken, scale 2, even though
    // jadice.hover-lens.default-scale says 300.
    assertEquals(2f, lens.getDefaultScale(), 0f);
    // A minimum of 50 percent becomes 0.5.
    assertEquals(0.5f, lens.getMinimumScale(), 0f);
    // The expected text is built with DecimalFormat so that it uses the same decimal separator as
    // the lens; the format shows its second argument, 1.5, followed by "x".
    assertEquals(new DecimalFormat("#.##").format(1.5) + "x", lens.getTextFormat().format(new Object[] {1, 1.5f, 0}));
  }

  @Test
  public void hoverLensFrozenStateModeOneEnablesFreezing() throws Exception {
    final Properties preferences = new Properties();
    preferences.setProperty("jadice.hover-lens.frozen-state-mode", "1");
    JadicePropertiesConfiguration.configure(preferences);

    final HoverLensTool[] created = new HoverLensTool[1];
    SwingUtilities.invokeAndWait(() -> created[0] = Jadice.create(HoverLensTool.class));

    // The numeric mode "1" must map to ENABLED.
    assertEquals(FrozenStateMode.ENABLED, created[0].getFrozenStateMode());
  }

  @Test
  public void windowLensTakesADefaultScaleBelowItsInitialMinimumWhenTheMinimumIsLowered() throws Exception {
    final Properties preferences = new Properties();
    preferences.setProperty("jadice.lens.default-scale", "50");
    preferences.setProperty("jadice.lens.minimum-scale", "25");
    JadicePropertiesConfiguration.configure(preferences);

    final LensView[] created = new LensView[1];
    SwingUtilities.invokeAndWait(() -> created[0] = Jadice.create(LensView.class));

    // A default of 50 percent yields 0.5 only because the minimum was lowered to 25 percent first.
    assertEquals(0.5f, created[0].getScale(), 0f);
  }
}
