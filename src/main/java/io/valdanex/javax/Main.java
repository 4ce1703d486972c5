/*
 * Launches a Java program inside this JVM, configured by system properties: either a jar whose
 * manifest names the main class, or an explicit classpath plus main class. Unless
 * DisableParentCheck is set, PidChecker is first started on VlxPid. The classpath is expanded,
 * made absolute, extended with the bundled javax.jarx, published as $vlxcp and java.class.path,
 * then loaded through a URLClassLoader whose main method is invoked reflectively. Any exception
 * that escapes ends the process with status 1.
 */
package io.valdanex.javax;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Main {

	public static void main(final String [] args) {

		try {

			String jarFilePath = System.getProperty("VlxJarFile");
			String classpath = System.getProperty("VlxClassPath");
			String mainClass = System.getProperty("VlxMainClass");

			// A missing or non-numeric VlxPid makes parseInt throw, so the launcher exits with
			// status 1.
			int vlxPid = Integer.parseInt(System.getProperty("VlxPid"));

			// Only the property's presence is checked; any value disables the parent check.
			if(System.getProperty("DisableParentCheck") == null) {
				PidChecker.startCheck(vlxPid);
			}

			// An empty jar path falls through to classpath mode.
			if(jarFilePath != null && !jarFilePath.isEmpty()) {
				runWithJarFile(jarFilePath, args);
			} else {
				runWithClassPath(classpath, mainClass, args);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

	private static void runWithJarFile(String jarFilePath, String [] args) throws Exception {

		JarFile jarFile = new JarFile(jarFilePath);

		Manifest manifest = jarFile.getManifest();
		if(manifest == null) {
			System.err.println("[VLX] Can't read manifest from jar file: " + jarFilePath);
			System.exit(1);
		}

		String mainClass = manifest.getMainAttributes().getValue("Main-Class");
		jarFile.close();

		if(mainClass == null || mainClass.isEmpty()) {
			System.err.println("[VLX] Can't read Main-Class from jar file: " + jarFilePath);
			System.exit(1);
		}

		// The jar itself becomes the single classpath entry.
		runWithClassPath(jarFilePath, mainClass, args);
	}

	private static void runWithClassPath(String classpath, String mainClass, String [] args) throws Exception {

		if(classpath == null || classpath.isEmpty()) {
			System.err.println("[VLX] No classpath specified");
			System.exit(1);
		}

		if(mainClass == null || mainClass.isEmpty()) {
			System.err.println("[VLX] No main class specified");
			System.exit(1);
		}

		// Expand wildcard entries and make paths absolute
		String separator = ":";
		String osName = System.getProperties().getProperty("os.name");
		if(osName.toLowerCase().startsWith("win")) {
			separator = ";";
		}

		String entries[] = classpath.split(separator);

		StringBuilder cpBuilder = new StringBuilder();
		for(String entry : entries) {
			try {
				if (entry.endsWith("*")) {
					entry = entry.substring(0, entry.length() - 1);
					File entryDir = new File(entry).getAbsoluteFile();
					if(entryDir.exists() && entryDir.isDirectory()) {
						for(File file : entryDir.listFiles()) {
							if(file.getName().toLowerCase().endsWith(".jar") ||
									file.getName().toLowerCase().endsWith(".zip") ||
									file.getName().toLowerCase().endsWith(".jarx")) {
								cpBuilder.append(separator + file.getAbsolutePath());
							}
						}
					}
				} else{
					cpBuilder.append(separator + new File(entry).getAbsolutePath());
				}
			} catch (Exception e) {
				// An entry that fails to resolve is dropped, not fatal.
				continue;
			}
		}

		classpath = cpBuilder.toString();
		// Removes the separator that was prepended to the first entry.
		if(classpath.length() > 1) {
			classpath = classpath.substring(1);
		}

		// Append the bundled javax.jarx as the last entry
		classpath = classpath + separator + ResourceUtils.getResourcePath("javax.jarx");

		// Expose the resolved classpath as "$vlxcp"
		System.setProperty("$vlxcp", classpath);

		// Reset java.class.path
		System.setProperty("java.class.path", classpath);

		// Load and run MainClass
		entries = classpath.split(separator);
		URL urls[] = new URL[entries.length];
		for(int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		// The class is initialized on load, and its loader delegates to this launcher's own loader
		// first.
		Class clazz = Class.forName(mainClass, true, new URLClassLoader(urls, Main.class.getClassLoader()));
		Method mainMethod = clazz.getMethod("main", args.getClass());
		// The cast makes args the single String[] argument instead of spreading it as varargs.
		mainMethod.invoke(null, (Object) args);

	}

}
