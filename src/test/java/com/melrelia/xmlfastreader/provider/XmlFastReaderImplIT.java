/*
 * Starts an OSGi framework found through ServiceLoader, installs bundles from jars on the test's
 * class path, waits for the reader service, and calls it. Storage goes to a new temporary
 * directory that is cleaned on first init, so nothing carries over between runs. The service is
 * found and called by name and reflection, so the test never casts to its own copy of the
 * interface, whose class may come from another class loader.
 */
package com.melrelia.xmlfastreader.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs the built bundle in an embedded Apache Felix with Felix SCR, and reads through the service it registers.
 */
public class XmlFastReaderImplIT {

	/** The bundles to start, by the start of their jar's name on the test's class path. */
	private static final String[] BUNDLES = { "org.osgi.util.function-", "org.osgi.util.promise-", "org.osgi.service.component-",
			"slf4j-api-", "org.apache.felix.scr-", "xmlfastreader-" };

	/** Finds the jar on the test's class path whose name starts with the given prefix. */
	private static String jar(final String prefix) {
		// Only the file name is matched against the prefix. The first class path entry that also
		// ends in .jar is returned.
		for (final String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (new File(entry).getName().startsWith(prefix) && entry.endsWith(".jar")) {
				return new File(entry).toURI().toString();
			}
		}
		throw new IllegalStateException("No jar " + prefix + " on the class path");
	}

	@Test
	public void servesXmlFastReaderInFelix() throws Exception {
		final Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Uses the first FrameworkFactory that ServiceLoader finds. The config sets nothing but
		// storage.
		final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			final BundleContext context = framework.getBundleContext();
			// The logging binding is installed but not started. The bundles in BUNDLES are
			// started, in array order.
			context.installBundle(jar("slf4j-simple-"));
			for (final String bundle : BUNDLES) {
				context.installBundle(jar(bundle)).start();
			}
			final ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context, "com.melrelia.xmlfastreader.api.XmlFastReader", null);
			tracker.open(true);
			// Waits up to 10000 ms for the service to be registered.
			final Object reader = tracker.waitForService(10000);
			assertEquals("com.melrelia.xmlfastreader", tracker.getServiceReference().getProperty("component.name"));
			final Object result = reader.getClass().getMethod("getValuesFromSAX", String.class, String[].class)
					.invoke(reader, "<shelf><book id=\"b1\">Ulysses</book></shelf>", new String[] { "shelf/book", "shelf/book/@id" });
			// In the expected result, element text is keyed by position 1 and the attribute value
			// by position 0.
			assertEquals(Map.of("shelf/book", Map.of(1, "Ulysses"), "shelf/book/@id", Map.of(0, "b1")), result);
			tracker.close();
		} finally {
			// Stopping in finally shuts the framework down even when an assertion fails.
			// waitForStop limits that wait to 10000 ms.
			framework.stop();
			framework.waitForStop(10000);
		}
	}

}
