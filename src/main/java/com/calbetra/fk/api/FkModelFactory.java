package com.calbetra.fk.api;

import com.calbetra.fk.api.model.FkMetaModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the model definitions on the classpath.
 */
public final class FkModelFactory {

	/**
	 * Definitions are read once per name and kept while the class is loaded. A null from
	 * computeIfAbsent stores nothing, so a missing definition is looked for again on every call.
	 */
	private static final Map<String, FkMetaModel> metaModels = new ConcurrentHashMap<>();

	private FkModelFactory() {
	}

	/**
	 * @return the kernel properties of the application, from the resource {@code fk/kernel.properties}
	 *         (key {@code kernel.preferred.version}: the definition of new models).
	 */
	public static Properties getProperties() {
		// Not cached: the file is read on every call. A missing file gives empty properties.
		return load("fk/kernel.properties");
	}

	/**
	 * @return the model definition {@code fk/model/<name>.properties}, or null if there is none.
	 */
	public static FkMetaModel findMetaModel(String name) {
		// ConcurrentHashMap rejects null keys, so a null name must return here.
		if (name == null) {
			return null;
		}
		return metaModels.computeIfAbsent(name, n -> {
			final Properties definition = load(String.format("fk/model/%s.properties", n));
			// An empty definition file counts as no definition.
			return definition.isEmpty() ? null : new FkMetaModel(n, definition);
		});
	}

	private static Properties load(String resource) {
		final Properties properties = new Properties();
		// Resolved by the class loader from the classpath root, so the path has no leading slash.
		try (InputStream in = FkModelFactory.class.getClassLoader().getResourceAsStream(resource)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(String.format("%s#load: cannot read %s", FkModelFactory.class.getSimpleName(), resource), e);
		}
		return properties;
	}
}
