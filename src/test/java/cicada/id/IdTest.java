/*
 * Tests the SnowFlake and IdOfDay beans end to end, each test through its own Spring context built
 * by start. start points cicada.id-location at a JUnit temporary directory and lays key/value
 * settings over the environment. Tests unpack issued ids with shifts and masks, and write or read
 * the sequence file, "day,sequence", to check restarts. Invalid settings or files must stop the
 * context's refresh.
 */
package cicada.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.IdExample;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

// Each test starts the host's context (IdExample: scan of cicada, scheduling on) with its own settings.
class IdTest {

	/**
	 * A new directory for each test, so every test begins without a sequence file.
	 */
	@TempDir
	Path dir;

	/**
	 * Day number since the epoch in UTC, at 86,400,000 ms per day, fixed when the test instance is
	 * made.
	 */
	private final long today = System.currentTimeMillis() / 86400000L;

	private AnnotationConfigApplicationContext start(String... settings) {
		Map<String, Object> map = new HashMap<>();
		// With the trailing separator, the file appears as dir/sequence, where the tests read and
		// write it.
		map.put("cicada.id-location", dir + File.separator);
		// Arguments alternate key and value: start("TbMaxId", "9") puts TbMaxId=9. A later key
		// replaces an earlier one, which is how a test overrides the location.
		for (int i = 0; i < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst ranks these settings above system properties and environment variables.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map));
		context.register(IdExample.class);
		// Singletons are built here, so bad settings surface as BeanCreationException from this
		// call.
		context.refresh();
		return context;
	}

	private void assertStartFails(String... settings) {
		BeanCreationException e = assertThrows(BeanCreationException.class, () -> start(settings));
		// getMostSpecificCause unwraps Spring's nesting down to the root exception.
		assertInstanceOf(IllegalArgumentException.class, e.getMostSpecificCause());
	}

	@Test
	void snowFlakeIdsIncreaseAndCarryTheirSettings() {
		try (AnnotationConfigApplicationContext context = start("DatacenterId", "2", "WorkerId", "3")) {
			SnowFlake snowFlake = context.getBean(SnowFlake.class);
			long last = -1;
			// 5000 ids exceed the 4096 values that fit below bit 12, so some must fall in a later
			// millisecond.
			for (int i = 0; i < 5000; i++) {
				long id = Long.parseLong(snowFlake.getId());
				assertTrue(id > last);
				// DatacenterId in bits 17-21, WorkerId in bits 12-16, five bits each (mask 31).
				assertEquals(2, id >> 17 & 31);
				assertEquals(3, id >> 12 & 31);
				last = id;
			}
		}
	}

	@Test
	void snowFlakeIdWithDbHasFoldedDatabaseAndTablePrefix() {
		try (AnnotationConfigApplicationContext context = start("TbMaxId", "9", "DbMaxId", "4", "DbMaxId.Current", "2")) {
			SnowFlake snowFlake = context.getBean(SnowFlake.class);
			for (int i = 0; i < 100; i++) {
				String result = snowFlake.getIdWithDb();
				long id = Long.parseLong(result.substring(3));
				// E.g. id 1257: table 7; 125 % 4 = 1, 1 % 2 = 1, + 1 = 2, prefix "027".
				long db = id / 10 % 4 % 2 + 1;
				assertEquals(String.format("%02d%d", db, id % 10), result.substring(0, 3));
			}
		}
		try (AnnotationConfigApplicationContext context = start()) {
			SnowFlake snowFlake = context.getBean(SnowFlake.class);
			// With no settings the whole result still parses as a number, below the plain id taken
			// next.
			assertTrue(Long.parseLong(snowFlake.getIdWithDb()) < Long.parseLong(snowFlake.getId()));
		}
	}

	@Test
	void idOfDayCountsWithinTheDayAndWidensItsSequence() {
		try (AnnotationConfigApplicationContext context = start("DatacenterId", "2", "WorkerId", "3")) {
			IdOfDay idOfDay = context.getBean(IdOfDay.class);
			long first = idOfDay.getId();
			// Above bit 17 sits today - 17683; bits 14-16 hold DatacenterId (mask 7), bits 9-13
			// WorkerId, leaving 9 bits (mask 511) below.
			assertEquals(today - 17683, first >> 17);
			assertEquals(2, first >> 14 & 7);
			assertEquals(3, first >> 9 & 31);
			assertEquals(first + 1, idOfDay.getId());
			long last = first + 1;
			// 600 more ids pass the 512 values of nine bits, yet must keep rising.
			for (int i = 0; i < 600; i++) {
				long id = idOfDay.getId();
				assertTrue(id > last);
				last = id;
			}
		}
	}

	@Test
	void idOfDayRestartsFromItsSequenceFile() throws Exception {
		// Same day: sequence continues at 41 + 1 = 42.
		Files.writeString(dir.resolve("sequence"), today + ",41");
		try (AnnotationConfigApplicationContext context = start()) {
			assertEquals(42, context.getBean(IdOfDay.class).getId() & 511);
		}
		// A past day restarts the sequence at 0.
		Files.writeString(dir.resolve("sequence"), (today - 1) + ",41");
		try (AnnotationConfigApplicationContext context = start()) {
			assertEquals(0, context.getBean(IdOfDay.class).getId() & 511);
		}
		// A location that doesn't exist yet ends up holding an empty sequence file after startup.
		Path fresh = dir.resolve("new");
		try (AnnotationConfigApplicationContext context = start("cicada.id-location", fresh + File.separator)) {
			assertEquals("", Files.readString(fresh.resolve("sequence")));
		}
	}

	@Test
	void idOfDayGoesOnFromEachIssuedIdAfterARestart() throws Exception {
		try (AnnotationConfigApplicationContext context = start()) {
			IdOfDay idOfDay = context.getBean(IdOfDay.class);
			for (int i = 0; i < 3; i++) {
				idOfDay.getId();
			}
		}
		// Ids 0 to 2 were issued, so 3 shows the file was up to date when the first context
		// closed.
		try (AnnotationConfigApplicationContext context = start()) {
			assertEquals(3, context.getBean(IdOfDay.class).getId() & 511);
		}
	}

	@Test
	void idOfDayStartsItsSequenceAgainOnANewDay() throws Exception {
		try (AnnotationConfigApplicationContext context = start()) {
			IdOfDay idOfDay = context.getBean(IdOfDay.class);
			idOfDay.getId();
			// As if that id had been issued, and saved, yesterday.
			Map<String, Object> yesterday = Map.of("lastTimestamp", today - 1, "persistedData", (today - 1) + ",0");
			for (Map.Entry<String, Object> entry : yesterday.entrySet()) {
				Field field = IdOfDay.class.getDeclaredField(entry.getKey());
				field.setAccessible(true);
				field.set(idOfDay, entry.getValue());
			}
			Files.writeString(dir.resolve("sequence"), (today - 1) + ",0");
			// Default settings leave datacenter, worker and sequence at 0, so the id is the day
			// field alone.
			assertEquals((today - 17683) << 17, idOfDay.getId());
			assertEquals(today + ",0", Files.readString(dir.resolve("sequence")));
		}
	}

	@Test
	void startFailsOnSettingsOrFilesOutOfRange() throws Exception {
		// DatacenterId 8 is one past the three-bit maximum of 7.
		assertStartFails("DatacenterId", "8");
		assertStartFails("TbMaxId", "10");
		// Current 3 with DbMaxId 4 is refused, while 2 was accepted above.
		assertStartFails("DbMaxId", "4", "DbMaxId.Current", "3");
		// A file with a day but no comma or sequence; only a fixed fragment of the error message
		// is checked.
		Files.writeString(dir.resolve("sequence"), String.valueOf(today));
		BeanCreationException e = assertThrows(BeanCreationException.class, () -> start());
		assertTrue(e.getMostSpecificCause().getMessage().contains("序列号文件"));
	}
}
