/*
 * Runs the launcher class Main in a child JVM and checks its exit status and merged output against
 * App, a test program that echoes its arguments, its classpath and the $vlxcp property. Each case
 * builds launcher options as system properties, sometimes with a jar made on the fly in a
 * temporary folder, and splits the output into lines. The parent-process cases use real
 * short-lived processes so the launcher's parent check can be observed.
 */
package io.valdanex.javax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.spi.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	/**
	 * Names this test JVM as the parent, which stays alive for the whole run.
	 */
	private static final String PID = "-DVlxPid=" + ProcessHandle.current().pid();
	private static final String APP = "io.valdanex.javax.MainTest$App";
	/**
	 * Starts with a space because it is appended after other options.
	 */
	private static final String FROM_CLASSES = " -DVlxClassPath=target/test-classes -DVlxMainClass=" + APP;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// The launched program: prints its arguments and the classpath it sees, then waits -Dwait ms.
	public static class App {
		public static void main(String [] args) throws Exception {
			System.out.println(String.join("|", args) + "\n" + System.getProperty("java.class.path") + "\n" + System.getProperty("$vlxcp"));
			Thread.sleep(Long.getLong("wait", 0));
		}
	}

	// Starts the launcher on target/classes as the parent program does; gives "status:output".
	private static String run(String options, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes"));
		// Options are split on single spaces, so no option value may contain one.
		command.addAll(List.of(options.split(" ")));
		command.add("io.valdanex.javax.Main");
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waitFor, so a child writing much output cannot block on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes());
		return process.waitFor() + ":" + output;
	}

	// Makes a jar holding App with the JDK's jar tool.
	private String jar(String name, String options) throws Exception {
		String path = folder.getRoot() + "/" + name;
		ToolProvider.findFirst("jar").get().run(System.out, System.err, (options + " --file " + path + " -C target/test-classes io/valdanex/javax/MainTest$App.class").split(" "));
		return path;
	}

	@Test
	public void runsJarWithItsArguments() throws Exception {
		// The first output line shows that "b c" arrived as one argument.
		assertEquals("0:a|b c", run(PID + " -DVlxJarFile=" + jar("app.jar", "--create --main-class " + APP), "a", "b c").split("\n")[0]);
	}

	@Test
	public void runsWildcardClassPathOfArchives() throws Exception {
		File dir = folder.newFolder("lib");
		String jar = jar("lib/app.JAR", "--create");
		for(String name : new String[] {"app.zip", "app.jarx", "app.txt"}) {
			Files.copy(Path.of(jar), dir.toPath().resolve(name));
		}
		String lines[] = run(PID + " -DVlxClassPath=" + dir + "/* -DVlxMainClass=" + APP, "x").split("\n");
		assertEquals("0:x", lines[0]);
		assertEquals(lines[1], lines[2]);
		List<String> entries = new ArrayList<>(List.of(lines[1].split(":")));
		assertTrue(entries.remove(3).endsWith("javax.jarx"));
		// The uppercase .JAR, .zip and .jarx copies must be on the classpath, and app.txt must not
		// be.
		assertEquals(Set.of(jar, dir + "/app.zip", dir + "/app.jarx"), Set.copyOf(entries));
	}

	@Test
	public void failsWithStatusOne() throws Exception {
		// With no VlxPid, exit status 1 and a NumberFormatException are expected.
		assertTrue(run("-DDisableParentCheck").startsWith("1:java.lang.NumberFormatException"));
		assertTrue(run(PID + " -DVlxJarFile=" + jar("bare.jar", "--create --no-manifest")).startsWith("1:[VLX] Can't read manifest"));
		assertTrue(run(PID + " -DVlxJarFile=" + jar("nomain.jar", "--create")).startsWith("1:[VLX] Can't read Main-Class"));
		assertTrue(run(PID + " -DVlxMainClass=" + APP).startsWith("1:[VLX] No classpath specified"));
		assertTrue(run(PID + " -DVlxClassPath=target/test-classes").startsWith("1:[VLX] No main class specified"));
	}

	@Test
	public void endsWithItsParent() throws Exception {
		// This parent exits after 2 s, while App would wait 60 s, so status 1 shows the launcher
		// ended with its parent.
		Process parent = new ProcessBuilder("sleep", "2").start();
		assertTrue(run("-DVlxPid=" + parent.pid() + " -Dwait=60000" + FROM_CLASSES, "x").startsWith("1:"));
	}

	@Test
	public void runsOnWithoutParentCheck() throws Exception {
		Process parent = new ProcessBuilder("true").start();
		// Waiting first guarantees the parent pid is already dead.
		parent.waitFor();
		assertEquals("0:x", run("-DVlxPid=" + parent.pid() + " -DDisableParentCheck -Dwait=3000" + FROM_CLASSES, "x").split("\n")[0]);
	}

}
