/*
 * Runs the binary analyser sensor against compiled test classes and checks the issues it raises
 * and the conditions it declares. Sources are registered as in-memory input files under the
 * working directory, and sonar.binaries points at a class output folder. The config loaded once
 * before all tests supplies the indicators. Issues are flattened into a sorted set of strings, so
 * the comparison ignores their order.
 */
package com.emc.springanalyser.sonarqube.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.springanalyser.sonarqube.PropertiesLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.fs.TextRange;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.internal.DefaultSensorDescriptor;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;

public class BinaryAnalyserSensorTest
{
  /**
   * Source of ApiUser, whose compiled class sits under target/test-classes, so the sensor can
   * match that class to this input file.
   */
  private static final String FIXTURE = "src/test/java/com/emc/springanalyser/sonarqube/sensor/ApiUser.java";

  @BeforeClass
  public static void loadTestConfig()
  {
    PropertiesLoader.loadProperties("src/test/resources/config.properties");
  }

  /**
   * Sources are always src/test/java; only the binaries folder differs per test.
   */
  private static SensorContextTester context(String binaries)
  {
    SensorContextTester context = SensorContextTester.create(new File("."));
    context.settings().setProperty("sonar.sources", "src/test/java");
    context.settings().setProperty("sonar.binaries", binaries);
    return context;
  }

  /**
   * Keys the input file by its path relative to the working directory; initMetadata reads the
   * content so that line ranges can be placed in the file.
   */
  private static void addSource(SensorContextTester context, String path, String content)
  {
    context.fileSystem().add(new TestInputFileBuilder("module", path)
            .setModuleBaseDir(new File(".").toPath())
            .setLanguage("java")
            .setType(InputFile.Type.MAIN)
            .initMetadata(content)
            .build());
  }

  @Test
  public void raisesIssuesAtTheLineOfEachUse() throws Exception
  {
    SensorContextTester context = context("target/test-classes");
    addSource(context, FIXTURE, new String(Files.readAllBytes(Paths.get(FIXTURE)), "UTF-8"));
    // A source with no compiled class under the binaries folder.
    addSource(context, "src/test/java/NoClass.java", "class NoClass {}\n");

    new BinaryAnalyserSensor(context.fileSystem(), null, context.settings()).execute(context);

    // the unreadable.class among the test classes is skipped; NoClass has no class and gets nothing
    Set<String> issues = new TreeSet<>();
    for(Issue issue : context.allIssues()) {
      TextRange range = issue.primaryLocation().textRange();
      // Issues without a text range are recorded as "file" in place of a line number.
      issues.add(issue.ruleKey() + " " + issue.primaryLocation().inputComponent() + " "
              + (range == null ? "file" : range.start().line()) + " " + issue.primaryLocation().message());
    }
    String user = " com.emc.springanalyser.sonarqube.sensor.ApiUser uses ";
    assertEquals(new TreeSet<>(Arrays.asList(
            "sa:local-file " + FIXTURE + " 11" + user + "java.io.File",
            "sa:threads " + FIXTURE + " file" + user + "java.lang.Runnable")),
            issues);
  }

  @Test
  public void runsOnlyOnJavaWithSourcesAndBinaries()
  {
    DefaultSensorDescriptor descriptor = new DefaultSensorDescriptor();
    // Nulls are passed because describe uses none of the constructor arguments.
    new BinaryAnalyserSensor(null, null, null).describe(descriptor);

    assertEquals("[sa]", descriptor.ruleRepositories().toString());
    assertEquals("[java]", descriptor.languages().toString());
    assertEquals(InputFile.Type.MAIN, descriptor.type());
    // Passes when both sonar.sources and sonar.binaries are set.
    assertTrue(descriptor.configurationPredicate().test(context("target/classes").config()));
    SensorContextTester noBinaries = SensorContextTester.create(new File("."));
    noBinaries.settings().setProperty("sonar.sources", "src/main/java");
    // With only sonar.sources set, the predicate fails and the host skips the sensor.
    assertFalse(descriptor.configurationPredicate().test(noBinaries.config()));
  }
}
