package io.valdanex.javax;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ResourceUtils {

	// Copies the bundled resource to a temporary file, so that it is a file on disk whether the
	// launcher runs from its classes folder or from its jar.
	public static String getResourcePath(String name) throws Exception {

		InputStream in = ResourceUtils.class.getResourceAsStream("/" + name);
		if(in == null) {
			throw new FileNotFoundException("[VLX] Missing resource: " + name);
		}

		File file = File.createTempFile("vlx", "-" + name);
		file.deleteOnExit();
		try(in) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getAbsolutePath();
	}

}
