/*
 * Stand-in for the apiusage library, which no registry serves; written from the callers in
 * BinaryAnalyserSensor and ApiUsageDetectingAsmVisitor.
 */
package org.springframework.migrationanalyzer.contributions.apiusage;

import java.util.Set;

/**
 * Tells which indicators a used type belongs to.
 */
public interface ApiUsageDetector
{
  /**
   * @param usedType the used type in dotted form, e.g. "java.io.File"
   * @param user the using class in dotted form
   * @param lineNumber the line of the use, 0 when none is known
   * @return one usage per indicator whose api names the type, empty for none
   */
  Set<ApiUsage> detectApiUsages(String usedType, String user, int lineNumber);
}
