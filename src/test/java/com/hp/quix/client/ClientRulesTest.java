/*
 * Checks the client's settings, operation lookup and security hints, mostly by launching a client
 * main class in a child JVM through runIn or run from QuixTestSupport and reading its output and
 * exit status. The settings tests write property files into folders under the class's shared temp
 * directory and read the key=value lines that PropertiesUtility prints. The lookup test instead
 * calls processQuixService in this JVM, swapping System.err for a buffer and restoring it in a
 * finally block. The security tests change one setting of stubs/quix.properties per run and expect
 * status 1 with the matching hint.
 */
package com.hp.quix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.axiom.om.OMElement;
import org.junit.Test;

/** Settings, operation dispatch and ErrorHandler's hints: the rules every job rests on. */
public class ClientRulesTest extends QuixTestSupport {

	/**
	 * mkdirs leaves an existing folder as it is, so asking twice for the same name, as the
	 * settings test does with elsewhere, answers the same folder.
	 */
	private static File folder(String name) {
		File f = new File(dir, name);
		f.mkdirs();
		return f;
	}

	@Test
	public void settingsMergeDefaultsThenPropertyFileThenSystemAndFindTheKeystoreBesideTheirFile() throws Exception {
		File defaults = folder("defaults");
		Files.write(new File(defaults, "defaultquix.properties").toPath(),
				"server.name=default\nkeystore.passwd=default\nkey.username=default\nkeystore.file=default.jks\n".getBytes());
		Files.write(new File(defaults, "default.jks").toPath(), new byte[1]);
		File conf = folder("conf");
		Files.write(new File(conf, "client.properties").toPath(), "server.name=file\nkey.username=file\n".getBytes());
		Files.write(new File(conf, "file.jks").toPath(), new byte[1]);
		// Prepending the defaults folder puts defaultquix.properties and default.jks ahead of the
		// test class path.
		String classPath = defaults.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");

		// The working folder is unrelated to both property files, so the absolute keystore path
		// expected below can only come from the folder of the file that named the keystore, not
		// from the working directory.
		Run r = runIn(folder("elsewhere"), classPath, "com.hp.quix.client.PropertiesUtility",
				"-Dproperty.file=" + conf + "/client.properties", "-Dkey.username=system");
		// Precedence traced per key: keystore.passwd is set only in the defaults and stays
		// default; server.name is in the defaults and the file, and the file wins; key.username is
		// in all three, and the -D value wins.
		assertTrue(r.out, r.out.contains("keystore.passwd=default\n"));
		assertTrue(r.out, r.out.contains("server.name=file\n"));
		assertTrue(r.out, r.out.contains("key.username=system\n"));
		assertTrue(r.out + r.err, r.out.contains("keystore.file=" + new File(defaults, "default.jks").getAbsolutePath() + "\n"));

		// Now keystore.file comes from the property file, so its relative name is expected to
		// resolve beside client.properties in conf.
		Files.write(new File(conf, "client.properties").toPath(), "keystore.file=file.jks\n".getBytes());
		r = runIn(folder("elsewhere"), classPath, "com.hp.quix.client.PropertiesUtility", "-Dproperty.file=" + conf + "/client.properties");
		assertTrue(r.out, r.out.contains("keystore.file=" + new File(conf, "file.jks").getAbsolutePath() + "\n"));
	}

	@Test
	public void missingSettingsAreEachReported() throws Exception {
		// Neither property.file nor server.name is passed, so no setting is found, and every
		// missing one is expected in the same run, not just the first.
		Run r = runIn(folder("empty"), System.getProperty("java.class.path"), CLIENT, "-Doperation=getVersion");
		assertEquals(1, r.code);
		for (String missing : new String[] { "server.name", "keystore.passwd", "key.username", "key.userpasswd" }) {
			assertTrue(r.err, r.err.contains("Error: Please set the " + missing + " property."));
		}
		assertTrue(r.err, r.err.contains("Error: Please provide path to keystore file."));
	}

	@Test
	public void operationsAreFoundInAnyCaseAndUnknownOrMissingOnesReported() throws Exception {
		AbstractQuixServiceClient client = new AbstractQuixServiceClient() {
		};
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try {
			// With no operation property set, the call answers null and reports the missing
			// property.
			assertNull(client.processQuixService());
			client.prop.setProperty("operation", "getVersions");
			assertNull(client.processQuixService());
		} finally {
			System.setErr(err);
		}
		assertTrue(errors.toString(), errors.toString().contains("Error: Please set operation system property"));
		assertTrue(errors.toString(), errors.toString().contains("Error: Invalid operation name getVersions"));

		// Filling prop directly gives the call every setting it needs, so it goes on to reach the
		// stub's port.
		client.prop.setProperty("server.name", "localhost:" + stub.getPort());
		client.prop.setProperty("keystore.file", "stubs/quixclient.jks");
		client.prop.setProperty("keystore.passwd", "quixstore");
		client.prop.setProperty("key.username", "quixclient");
		client.prop.setProperty("key.userpasswd", "quixkey");
		// Mixed case must still find getVersion; the reply name getVersionResponse shows the
		// proper name was sent, since the stub names its reply after the operation it receives.
		client.prop.setProperty("operation", "GETversion");
		OMElement reply = client.processQuixService();
		assertNotNull(reply);
		assertEquals("getVersionResponse", reply.getLocalName());
	}

	@Test
	public void securityFaultsPrintTheirHintAndStatus1() throws Exception {
		// run puts these -D options after property.file, and, as the settings test shows, a -D
		// value overrides the file.
		Run r = run(CLIENT, "-Doperation=getVersion", "-Dkeystore.passwd=wrong");
		assertEquals(1, r.code);
		assertTrue(r.err, r.err.contains("ERRROR: keystore.passwd property doesn't match password in Java keystore."));
		r = run(CLIENT, "-Doperation=getVersion", "-Dkey.userpasswd=wrongkey");
		assertEquals(1, r.code);
		assertTrue(r.err, r.err.contains("ERRROR: key.userpasswd property doesn't match password in Java key."));
		r = run(CLIENT, "-Doperation=getVersion", "-Dkey.username=nosuch");
		assertEquals(1, r.code);
		assertTrue(r.err, r.err.contains("ERRROR: key.username property doesn't match name in Java keystore."));
		// An empty key.username gets its own hint, distinct from a name the keystore lacks; "-s"
		// and the statement go after the main class.
		r = run("com.hp.quix.client.QuixSQL", "-Dkey.username=", "-s", "SELECT 1");
		assertEquals(1, r.code);
		assertTrue(r.err, r.err.contains("ERRROR: key.username property must have a value."));
	}
}
