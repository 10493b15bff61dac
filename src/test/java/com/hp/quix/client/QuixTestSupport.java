package com.hp.quix.client;

import com.hp.quix.stub.QuixServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the QuIX server stand-in on a free port and runs the client's mains in child JVMs against
 * it, with the settings of stubs/quix.properties.
 */
public abstract class QuixTestSupport {
	protected static final String CLIENT = "com.hp.quix.client.QuixClient";
	protected static QuixServerStub stub;
	protected static File dir;

	/** What a child JVM printed, and its exit status. */
	protected static class Run {
		String out;
		String err;
		int code;
	}

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new QuixServerStub(0);
		dir = Files.createTempDirectory("quix").toFile();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/** A file in the test's folder, with the given lines. */
	protected static String file(String name, String... lines) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes("UTF-8"));
		return f.getAbsolutePath();
	}

	/** Runs mainClass; the -D options go before it, the other arguments after it. */
	protected static Run run(String mainClass, String... args) throws Exception {
		List<String> all = new ArrayList<>(List.of("-Dproperty.file=stubs/quix.properties", "-Dserver.name=localhost:" + stub.getPort()));
		all.addAll(List.of(args));
		return runIn(new File("."), System.getProperty("java.class.path"), mainClass, all.toArray(new String[0]));
	}

	/** Runs mainClass in the folder cwd, with the class path given. */
	protected static Run runIn(File cwd, String classPath, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath));
		List<String> after = new ArrayList<>();
		for (String a : args) {
			(a.startsWith("-D") ? cmd : after).add(a);
		}
		cmd.add(mainClass);
		cmd.addAll(after);
		File out = File.createTempFile("out", ".txt", dir);
		File err = File.createTempFile("err", ".txt", dir);
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectOutput(out).redirectError(err).start();
		Run r = new Run();
		r.code = p.waitFor();
		r.out = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		r.err = new String(Files.readAllBytes(err.toPath()), "UTF-8");
		return r;
	}
}
