/*
 * Runs the plugin from the command line in place of a SonarQube host. It defines the plugin on a
 * scanner-side context and then goes through the registered extensions. For each rule definition
 * it prints the rules, and for each sensor it runs a scan against an in-memory sensor context
 * built from the arguments. Each issue the sensor raises is printed on one line with its rule key,
 * file, line and message.
 */
package com.emc.springanalyser.sonarqube;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonar.api.Plugin;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.fs.TextRange;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.internal.DefaultSensorDescriptor;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.Version;

/**
 * Stands in for SonarQube, which no registry serves: it does the host's part for this plugin and
 * no more. Arguments: the base directory, then sonar.sources and sonar.binaries, each set only
 * when given.
 */
public class ScanExample
{
  public static void main(String[] args) throws Exception
  {
    Plugin.Context pluginContext = new Plugin.Context(
            SonarRuntimeImpl.forSonarQube(Version.create(6, 7), SonarQubeSide.SCANNER));
    new PluginMainEntry().define(pluginContext);

    // as the host does, take the extensions from the context rather than naming them
    for(Object extension : pluginContext.getExtensions()) {
      // The cast assumes define registers classes rather than instances, as PluginMainEntryTest
      // expects.
      Class<?> type = (Class<?>) extension;
      if(RulesDefinition.class.isAssignableFrom(type)) {
        // newInstance needs a public no-argument constructor on the rule definition.
        printRules((RulesDefinition) type.newInstance());
      }
      if(Sensor.class.isAssignableFrom(type)) {
        // The two checks are independent, so a class that is both a rule definition and a sensor
        // is handled both ways.
        scan(type, args);
      }
    }
  }

  private static void printRules(RulesDefinition definition)
  {
    RulesDefinition.Context context = new RulesDefinition.Context();
    definition.define(context);
    // Only the repository keyed sa is listed.
    for(RulesDefinition.Rule rule : context.repository("sa").rules()) {
      System.out.println("rule " + rule.key() + " '" + rule.name() + "' " + rule.severity() + " " + rule.tags());
    }
  }

  private static void scan(Class<?> type, String[] args) throws Exception
  {
    // Normalizing keeps relativize below from producing paths with "." or ".." segments; with no
    // arguments at all this throws ArrayIndexOutOfBoundsException.
    Path baseDir = Paths.get(args[0]).toAbsolutePath().normalize();
    SensorContextTester context = SensorContextTester.create(baseDir);
    if(args.length > 2) context.settings().setProperty("sonar.binaries", args[2]);
    // Without a sources argument no input files are added, and the sensor then runs on an empty
    // file system.
    if(args.length > 1) {
      context.settings().setProperty("sonar.sources", args[1]);
      List<Path> sources;
      // Files.walk descends into every subdirectory; try-with-resources closes the directory
      // stream it holds open.
      try (Stream<Path> paths = Files.walk(baseDir.resolve(args[1]))) {
        sources = paths.filter(path -> path.toString().endsWith(".java")).collect(Collectors.toList());
      }
      for(Path source : sources) {
        // The key is the path relative to the base directory; for example, base /work and source
        // /work/src/A.java give "src/A.java".
        context.fileSystem().add(new TestInputFileBuilder("example", baseDir.relativize(source).toString())
                .setModuleBaseDir(baseDir)
                .setLanguage("java")
                .setType(InputFile.Type.MAIN)
                .initMetadata(new String(Files.readAllBytes(source), "UTF-8"))
                .build());
      }
    }

    DefaultSensorDescriptor descriptor = new DefaultSensorDescriptor();
    // Builds the sensor reflectively with the file system, null and the settings, the same three
    // arguments BinaryAnalyserSensorTest passes to its constructor.
    Sensor sensor = (Sensor) type.getConstructors()[0].newInstance(context.fileSystem(), null, context.settings());
    sensor.describe(descriptor);
    // Does the host's check of the sensor's configuration predicate; per BinaryAnalyserSensorTest,
    // it fails when sonar.binaries is not set.
    if(!descriptor.configurationPredicate().test(context.config())) {
      System.out.println("sensor '" + descriptor.name() + "' skipped: a property that it requires is missing");
      return;
    }
    sensor.execute(context);
    for(Issue issue : context.allIssues()) {
      TextRange range = issue.primaryLocation().textRange();
      // A null text range marks an issue on the whole file, such as a type named in a class
      // declaration.
      System.out.println("issue " + issue.ruleKey() + " " + issue.primaryLocation().inputComponent()
              + (range == null ? " (whole file)" : " line " + range.start().line())
              + ": " + issue.primaryLocation().message());
    }
  }
}
