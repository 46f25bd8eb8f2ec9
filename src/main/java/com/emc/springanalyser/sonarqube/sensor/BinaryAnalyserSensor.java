/*
 * Finds, for each Java source file, its compiled class file and runs the migration analyser's
 * API-usage detector over that bytecode, saving each finding as a SonarQube issue under the "sa"
 * repository. execute first builds the binaries root from the project base directory plus
 * sonar.binaries. It then scans that tree once to fill classFiles, which maps internal class names
 * to file paths, and for each Java input file looks up a binary by name suffix and analyses it.
 * binariesRoot and classFiles are instance state written in execute and read by the later steps.
 */
package com.emc.springanalyser.sonarqube.sensor;

import com.emc.springanalyser.sonarqube.PropertiesLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.sonar.api.batch.BatchSide;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.api.config.Settings;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.plugins.java.api.JavaResourceLocator;
import org.springframework.migrationanalyzer.contributions.apiusage.ApiUsage;
import org.springframework.migrationanalyzer.contributions.apiusage.ApiUsageDetectingAsmVisitor;
import org.springframework.migrationanalyzer.contributions.apiusage.ApiUsageDetector;
import org.springframework.migrationanalyzer.contributions.apiusage.StandardApiUsageDetector;

/**
 * Here we are basically scheduling a run of our class checker and we tie class analysis to sonarqube
 *
 * Now the only issue is that our plugin gets a "correct" Java model but not really a model of the compiled classe
 * We need project to compile and which is supposed to be already the case.
 *
 * Building up the mapping Java class <--> compiled byte code is done from user information - the path to the compiled classes
 *
 * Goal) Think about solid way to generalise that to other languages that Java
 */
@BatchSide
public class BinaryAnalyserSensor implements Sensor
{

  private static Logger LOG = Loggers.get(BinaryAnalyserSensor.class);
  private final FileSystem fileSystem;
  private JavaResourceLocator javaResourceLocator;
  private Settings settings;

  public BinaryAnalyserSensor(FileSystem fileSystem, JavaResourceLocator javaResourceLocator, Settings settings) {
    this.fileSystem = fileSystem;
    this.javaResourceLocator = javaResourceLocator;
    this.settings = settings;
  }

  @Override
  public void describe(SensorDescriptor descriptor) {
    LOG.info(">>> describe called");
   // The sensor only runs when both sonar.sources and sonar.binaries are set, and only on main
   // Java files.
   descriptor.createIssuesForRuleRepository("sa")
           .onlyOnLanguage("java")
           .onlyOnFileType(InputFile.Type.MAIN)
           .requireProperties("sonar.sources", "sonar.binaries")
           .name("migration analyser");
  }

  @Override
  public void execute(SensorContext context)
  {
    // Any exception escaping the steps below ends the whole run and is only logged, so the scan
    // itself does not fail.
    try
    {
      // The detector is configured from PropertiesLoader's cached properties, which may have been
      // loaded from a different path earlier.
      ApiUsageDetector apiUsageDetector = new StandardApiUsageDetector(
              PropertiesLoader.loadProperties("/tmp/sa-config/config.properties"));

      FileSystem fs = context.fileSystem();
      LOG.info(">>> Called from {}", fs.baseDir());

      String binaries = settings.getString("sonar.binaries");
      LOG.info(">>> binaries {}", binaries);

      binariesRoot = binariesRoot(context);

      // Must run before the file loop, because findRelatedBinary only searches classFiles;
      // classFiles is never cleared, so entries from an earlier execute on the same instance
      // remain.
      loadAllBinaryFileNames(binariesRoot);

      Iterable<InputFile> javaFiles = fs.inputFiles(fs.predicates().hasLanguage("java"));
      // Source files with no matching binary are skipped silently.
      for (Iterator<InputFile> iFile = javaFiles.iterator(); iFile.hasNext(); ) {
        InputFile inputFile = iFile.next();

        File toAnalyse = findRelatedBinary(context, inputFile);
        if(toAnalyse != null) {
          analyse(apiUsageDetector, context, inputFile, toAnalyse);
        }
      }
    } catch (Exception e)
    {
      LOG.error("Error while analysing file", e);
    }
  }


  private String binariesRoot(SensorContext context) {
    // Example: base dir "/proj" and sonar.binaries "target/classes" give "/proj/target/classes".
    String binariesRoot = context.fileSystem().baseDir().getAbsolutePath();
    if(!binariesRoot.endsWith("/")) {
      binariesRoot = binariesRoot + "/";
    }
    binariesRoot = binariesRoot + settings.getString("sonar.binaries");
    LOG.info(">>>> binaries root is {}", binariesRoot);
    return binariesRoot;
  }


  String binariesRoot;

  /**
   * Keys are the internal names read from the bytecode, such as "com/acme/Foo", and values are
   * file paths; a later file declaring the same class overwrites the earlier entry.
   */
  Map<String, String> classFiles = new HashMap<>();

  private void loadAllBinaryFileNames(String binariesRoot) throws Exception
  {
    // collect all classnames from binaries
    Path rootPath = FileSystems.getDefault().getPath(binariesRoot);
    LOG.debug(">>>> Starting from " + rootPath);

    // Walks at most 999 directory levels and keeps regular files ending in ".class", inner classes
    // such as "Foo$Bar" included.
    try (Stream<Path> classPaths = Files.find(rootPath, 999, (path, basicFileAttribute) -> {
      return basicFileAttribute.isRegularFile() && path.getFileName().toString().endsWith(".class"); })) {
      classPaths.forEach(
      path -> {
        String fullPath = path.toString();
        try {
          try (InputStream is = new FileInputStream(fullPath)) {
            // The key comes from the class bytes rather than the path, so it does not depend on
            // where the file sits under the root.
            ClassReader classReader = new ClassReader(is);
            String className = classReader.getClassName();
            LOG.info(">>>> adding {}", className);
            classFiles.put(className, fullPath);
          }
        } catch (Exception e) {
          // An unreadable or malformed class file is logged and left out of the map; the scan
          // continues.
          LOG.error("cannot get class name of {}", path, e);
        }
          }
      );
    }
    LOG.debug(">>>> {} class files found", classFiles.size());
  }


  private void analyse(ApiUsageDetector usageDetector, SensorContext context, InputFile inputFile, File toAnalyse) {
    String fileName = toAnalyse.getAbsolutePath();
    try {
      LOG.debug(">>> analysing {}", fileName);

      // read binary class
      try (InputStream is = new FileInputStream(fileName)) {
        ClassReader classReader = new ClassReader(is);
        ApiUsageDetectingAsmVisitor visitor = new ApiUsageDetectingAsmVisitor(usageDetector);
        // Flags 0 means debug information such as line-number tables is parsed too, which the line
        // numbers used below depend on.
        classReader.accept(visitor, 0);

        // look for results
        Set<ApiUsage> results = visitor.getResults();
        LOG.debug(">>>> {} results found", results.size());

        for (ApiUsage usage : results) {
          // Usages without a contribution produce no issue.
          if (usage.getContribution() != null) {
            // The rule key is formed from the repository "sa" and the usage's contribution string.
            NewIssue newIssue = context.newIssue().forRule(RuleKey.of("sa", usage.getContributionString()));

            NewIssueLocation primaryLocation = newIssue.newLocation()
                    .on(inputFile)
                    .message(usage.getUsageDescription());

            // this could be more precise by using our ApiUsageDetectingAsmVisitor
            int lineNumber = usage.getLineNumber();
            // A line number of zero or less, for example when the class has no line information,
            // leaves the issue on the whole file.
            if (lineNumber > 0) {
              primaryLocation.at(inputFile.selectLine(lineNumber));
            }

            newIssue.at(primaryLocation);
            newIssue.save();

            LOG.info(">>> adding new issue {}", usage.getUsageDescription());
          }
        }
      }
    } catch(Exception e) {
      // A failure in one class is logged and the caller goes on with the next source file.
      LOG.error("Error while scanning {}", toAnalyse, e );
    }
  }

  /**
   * Example: "/proj/src/main/java/com/acme/Foo.java" is cut to "/proj/src/main/java/com/acme/Foo",
   * which ends with the key "com/acme/Foo", so that file's path is returned. Inner-class keys like
   * "com/acme/Foo$Bar" never match a source path, so only top-level classes are analysed.
   */
  private File findRelatedBinary(SensorContext context, InputFile inputFile) throws Exception
  {

    // find out the full class name to check
    String source = inputFile.absolutePath();
    // get rid of extension
    source = source.substring(0, source.length() - ".java".length());
    // A separate variable is needed because source is reassigned and the lambda needs an
    // effectively final value.
    String criteria = source;
    try
    {
      // If several keys match, the first in HashMap order wins; with no match, get() throws
      // NoSuchElementException, which the catch turns into null.
      Map.Entry<String, String> relatedBinary = classFiles.entrySet().stream()
              .filter(entry -> criteria.endsWith(entry.getKey()))
              .findFirst()
              .get();
      LOG.info(" >>>> found {} for {}", relatedBinary.getValue(), source);
      return new File(relatedBinary.getValue());
    } catch (NoSuchElementException e)
    {
      LOG.info(" >>>> no class found for {}", source);
      // A null result makes execute skip this source file.
      return null;
    }
  }



}
