/*
 * Loads property files from the test resources through Config.load with the ConfigKeys key class
 * and checks typed reads. Each test ends with Config.shutdown, so the next load starts empty.
 */
package com.ixvitec.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start (J01) reads its settings through Config.load with ConfigKeys. */
class ConfigTest
{
	@AfterEach
	void reset()
	{
		Config.shutdown();
	}

	@Test
	void completeConfigLoadsAndFillsOptionalDefaults()
	{
		assertTrue(Config.load(ConfigKeys.class, "/com/ixvitec/util/config-complete.properties"));
		assertEquals(5, Config.getInt(ConfigKeys.RM_GLOBAL_RETRIES));
		assertArrayEquals(new int[] {1, 5, 15}, Config.getIntArray(ConfigKeys.RM_LONG_INNER_RETRIES_INTERVALS));
		// A boolean read after a successful load; the test name says optional keys left out of the
		// file receive their defaults.
		assertFalse(Config.getBool(ConfigKeys.USE_TCPMON_PROXY));
	}

	@Test
	void missingMandatoryKeyFailsTheLoad()
	{
		assertFalse(Config.load(ConfigKeys.class, "/com/ixvitec/util/config-missing-endpoint.properties"));
	}
}
