package com.emc.springanalyser.sonarqube.sensor;

/**
 * Scanned by BinaryAnalyserSensorTest: a thread API in the declaration, file access in a method.
 */
public class ApiUser implements Runnable
{
  @Override
  public void run()
  {
    new java.io.File("never-created").delete();
  }
}
