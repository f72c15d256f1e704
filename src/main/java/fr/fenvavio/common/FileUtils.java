/*
 * Small file helpers built on java.nio.
 */
package fr.fenvavio.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

	/**
	 * Returns false for null, empty, missing or non-regular paths such as directories.
	 */
	public static boolean fileExist(String path) {
		return path != null && !path.isEmpty() && Files.isRegularFile(Paths.get(path));
	}

	public static void writeFileStringContent(String path, String content) throws IOException {
		// Encodes as UTF-8, creating the file or truncating an existing one.
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
	}
}
