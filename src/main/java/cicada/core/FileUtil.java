/*
 * Reads and writes a whole file as UTF-8 text through java.nio.file.Files, one call each way.
 */
package cicada.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	// Replaces the file's content with data.
	public static void string2file(String data, File file) throws IOException {
		Files.writeString(file.toPath(), data, StandardCharsets.UTF_8);
	}

	/**
	 * Fails with IOException if the file is absent or its bytes are not valid UTF-8.
	 */
	public static String file2String(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}
}
