/*
 * Checks the sa rule repository that the rule definition builds from the properties
 * PropertiesLoader has loaded. One test checks the rules' count, language, names, tags and
 * severities. The other checks that a failed first load leaves nothing cached, so a later good
 * load still gives every rule.
 */
package com.emc.springanalyser.sonarqube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sonar.api.rule.Severity;
import org.sonar.api.server.rule.RulesDefinition;

public class SpringAnalyserRuleDefinitionTest
{
  @BeforeClass
  public static void loadTestConfig()
  {
    // Runs once before both tests; the rule counts asserted below depend on this config being
    // loaded.
    PropertiesLoader.loadProperties("src/test/resources/config.properties");
  }

  @Test
  public void createsOneRulePerTypedIndicator()
  {
    RulesDefinition.Context context = new RulesDefinition.Context();
    new SpringAnalyserRuleDefinition().define(context);

    RulesDefinition.Repository repository = context.repository("sa");
    assertEquals("java", repository.language());
    assertEquals(3, repository.rules().size());
    // An indicator named untyped yields no rule, so only typed indicators make up the three.
    assertNull(repository.rule("untyped"));

    RulesDefinition.Rule files = repository.rule("local-file");
    assertEquals("File access", files.name());
    assertEquals(Collections.singleton("cloud-native"), files.tags());
    assertEquals(Severity.MAJOR, files.severity());
    assertEquals(Severity.CRITICAL, repository.rule("threads").severity());
    assertEquals(Severity.INFO, repository.rule("jndi").severity());
  }

  @Test
  public void aFailedFirstLoadIsNotCached() throws Exception
  {
    // The private static cache is reset through reflection so that the next call is a first load;
    // renaming the field breaks this test.
    Field cache = PropertiesLoader.class.getDeclaredField("loadedProps");
    cache.setAccessible(true);
    cache.set(null, null);
    try
    {
      // Loading a missing file must throw an unchecked exception, which is swallowed below.
      PropertiesLoader.loadProperties("src/test/resources/missing.properties");
      fail("a missing file must not load");
    }
    catch (RuntimeException expected)
    {
    }

    // If the failed load had been cached, this good load would be ignored and the count below
    // would not be three.
    PropertiesLoader.loadProperties("src/test/resources/config.properties");
    RulesDefinition.Context context = new RulesDefinition.Context();
    new SpringAnalyserRuleDefinition().define(context);
    assertEquals(3, context.repository("sa").rules().size());
  }
}
