/*
 * Stand-in for the apiusage library, which no registry serves; written from the callers in
 * BinaryAnalyserSensor.
 */
package org.springframework.migrationanalyzer.contributions.apiusage;

import java.util.Objects;

/**
 * One use of a detected API: which indicator it belongs to, where and by whom.
 */
public class ApiUsage
{
  private final String contribution;
  private final String contributionString;
  private final String usageDescription;
  private final int lineNumber;

  public ApiUsage(String contribution, String contributionString, String usageDescription, int lineNumber)
  {
    this.contribution = contribution;
    this.contributionString = contributionString;
    this.usageDescription = usageDescription;
    this.lineNumber = lineNumber;
  }

  /** The indicator's name, null for none. */
  public String getContribution() { return contribution; }

  /** The indicator's cloudnative.type. */
  public String getContributionString() { return contributionString; }

  public String getUsageDescription() { return usageDescription; }

  /** The line of the use, 0 when none is known. */
  public int getLineNumber() { return lineNumber; }

  @Override
  public boolean equals(Object o)
  {
    if(!(o instanceof ApiUsage)) return false;
    ApiUsage other = (ApiUsage) o;
    return Objects.equals(contribution, other.contribution)
            && Objects.equals(contributionString, other.contributionString)
            && Objects.equals(usageDescription, other.usageDescription)
            && lineNumber == other.lineNumber;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(contribution, contributionString, usageDescription, lineNumber);
  }
}
