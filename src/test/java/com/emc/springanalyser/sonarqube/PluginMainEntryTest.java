/*
 * Checks that the plugin entry point registers its sensor and its rule definition, in that order
 * and nothing else, on a context built for a SonarQube 6.7 server runtime.
 */
package com.emc.springanalyser.sonarqube;

import static org.junit.Assert.assertEquals;

import com.emc.springanalyser.sonarqube.sensor.BinaryAnalyserSensor;

import java.util.Arrays;

import org.junit.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;

public class PluginMainEntryTest
{
  @Test
  public void registersSensorAndRuleDefinition()
  {
    Plugin.Context context = new Plugin.Context(
            SonarRuntimeImpl.forSonarQube(Version.create(6, 7), SonarQubeSide.SERVER));
    new PluginMainEntry().define(context);
    // The comparison is between lists, so order counts: registering the rule definition before the
    // sensor fails this test.
    assertEquals(Arrays.asList(BinaryAnalyserSensor.class, SpringAnalyserRuleDefinition.class),
            context.getExtensions());
  }
}
