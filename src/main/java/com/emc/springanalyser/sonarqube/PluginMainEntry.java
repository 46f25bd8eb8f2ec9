package com.emc.springanalyser.sonarqube;

import com.emc.springanalyser.sonarqube.sensor.BinaryAnalyserSensor;

import org.sonar.api.Plugin;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * This is the main entry point for Sonarqube.
 */
public class PluginMainEntry implements Plugin
{
  private static Logger LOG = Loggers.get(PluginMainEntry.class);

  /**
   * Registers the sensor and the rule definition; both use the repository key "sa", so they belong
   * together.
   */
  @Override
  public void define(Context context)
  {
    // this is where we register anything we need
    context.addExtensions(
            BinaryAnalyserSensor.class,
            SpringAnalyserRuleDefinition.class);
  }
}
