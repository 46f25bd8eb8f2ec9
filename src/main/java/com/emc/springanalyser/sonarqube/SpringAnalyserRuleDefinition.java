/*
 * Reads indicator entries from a properties file and registers one SonarQube rule per indicator id
 * in a repository keyed "sa" for Java. Keys of the form "indicator.<id>.<field>" are grouped by
 * id, and each id's cloudnative.type becomes the rule key, category.code the rule name and cost
 * the severity. The properties come from PropertiesLoader's cache, so whichever path was loaded
 * first in the process supplies them, not necessarily the path given here.
 */
package com.emc.springanalyser.sonarqube;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.sonar.api.rule.Severity;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Class to read the definition of rules from config.properties
 */
public class SpringAnalyserRuleDefinition implements RulesDefinition
{
  public static final String REPOSITORY_KEY = "sa";
  public static final String REPOSITORY_NAME = "sa";

  private static Logger LOG = Loggers.get(SpringAnalyserRuleDefinition.class);

  @Override
  public void define(RulesDefinition.Context context)
  {
    Properties props = PropertiesLoader.loadProperties("/cnat/config/config.properties");

    NewRepository repository = context.createRepository( REPOSITORY_KEY, "java").setName( REPOSITORY_NAME );
    Collection<NewRule> rules = repository.rules();
    for(NewRule rule : rules) LOG.info("already present rule : {}", rule.toString());

    Set<String> done = new HashSet<>();
    // Properties iterates in hash order, so rules are created in no fixed order; the done set
    // makes each id handled once however many fields it has.
    for(Map.Entry mapEntry : props.entrySet()) {
      String key = (String) mapEntry.getKey();
      if(key.startsWith("indicator.")) {
        // travers the tree we want
        String []splitted = key.substring("indicator.".length()).split("\\.");
        // For example "indicator.foo.cost" splits to ["foo", "cost"] and yields id "foo"; a bare
        // "indicator.foo" has no field and is ignored.
        if(splitted.length > 1) {

          key=splitted[0];
          // The id is marked done before the cloudnative.type check, so an id without a type is
          // skipped once and never revisited.
          if(done.contains(key)) continue;
          done.add(key);
          LOG.info("key is '{};", key);

          // found interesting date
          String ruleTop = (String) props.get("indicator." + key + ".cloudnative.type");
          String ruleName = (String) props.get("indicator." + key + ".category.code");
          String severity = (String) props.get("indicator." + key + ".cost");

          String ruleSeverity = Severity.INFO; // default
          if(ruleTop == null) {
            LOG.info("{} has not cloudnative type - skipping", key);
            continue;
          }
          // adapt rule severity
          if ("LOW".equals(severity)) {
            ruleSeverity = Severity.MAJOR;
          } else
            if ("MEDIUM".equals(severity)) {
            ruleSeverity = Severity.CRITICAL;
          }

          LOG.info("adding rule '{}' '{}' severity '{}'", ruleTop, ruleName, ruleSeverity);
          // An exception while building one rule is logged and the loop moves on to the next id.
          try {
          repository.createRule(ruleTop)
                  .setName(ruleName)
                  .addTags("cloud-native")
                  .setSeverity(ruleSeverity)
                  .setHtmlDescription("TOBEADDED");
          } catch(Exception e)
          {
            LOG.error("Cannot add rule : {}", e.getMessage());
          }

        }

      }
    }

    // The repository and its rules are only registered with the context once done() is called.
    repository.done();

  }
}
