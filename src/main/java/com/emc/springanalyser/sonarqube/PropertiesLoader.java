package com.emc.springanalyser.sonarqube;

import java.io.FileReader;
import java.util.Properties;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * we need to access properties from helper classes. So this method only loads props once
 */
public class PropertiesLoader
{
  private static final Logger LOG = Loggers.get(PropertiesLoader.class);

  private static Properties loadedProps;

  /**
   * The first successful load is cached and returned on every later call, whatever fileName is
   * passed. A failed load throws RuntimeException and is not cached.
   */
  public static synchronized Properties loadProperties(String fileName)
  {
    try
    {
      if(loadedProps == null) {
        Properties props = new Properties();
        try (FileReader reader = new FileReader(fileName)) {
          props.load(reader);
        }
        loadedProps = props;
      }
      return loadedProps;
    }
    catch (Exception e)
    {
      LOG.error("Cannot load properties file {}", fileName, e);
      throw new RuntimeException(e);
    }
  }
}
