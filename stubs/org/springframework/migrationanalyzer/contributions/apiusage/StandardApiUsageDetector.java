/*
 * Stand-in for the apiusage library, which no registry serves; written from the callers in
 * BinaryAnalyserSensor.
 */
package org.springframework.migrationanalyzer.contributions.apiusage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Detects the APIs that the indicator.&lt;name&gt;.api keys of config.properties name, as
 * comma-separated prefixes of dotted type names, e.g. "java.io.File,javax.naming.".
 */
public class StandardApiUsageDetector implements ApiUsageDetector
{
  /** The api prefixes of each indicator that has a cloudnative.type, by indicator name. */
  private final Map<String, String[]> apisByIndicator = new HashMap<>();

  private final Properties props;

  public StandardApiUsageDetector(Properties props)
  {
    this.props = props;
    for(String key : props.stringPropertyNames()) {
      String []splitted = key.split("\\.");
      if(splitted.length == 3 && "indicator".equals(splitted[0]) && "api".equals(splitted[2])
              && type(splitted[1]) != null) {
        apisByIndicator.put(splitted[1], props.getProperty(key).trim().split("\\s*,\\s*"));
      }
    }
  }

  private String type(String indicator)
  {
    return props.getProperty("indicator." + indicator + ".cloudnative.type");
  }

  @Override
  public Set<ApiUsage> detectApiUsages(String usedType, String user, int lineNumber)
  {
    Set<ApiUsage> usages = new HashSet<>();
    for(Map.Entry<String, String[]> entry : apisByIndicator.entrySet()) {
      for(String api : entry.getValue()) {
        if(!api.isEmpty() && usedType.startsWith(api)) {
          usages.add(new ApiUsage(entry.getKey(), type(entry.getKey()),
                  user + " uses " + usedType, lineNumber));
          break;
        }
      }
    }
    return usages;
  }
}
