/*
 * Builds each test method's class-loader configuration from the default one plus a class name no
 * other method uses, so no two methods ever share a configuration.
 */
package com.pelvevik.mobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, so that the app's static state (settings, database,
 * connection, main screen) starts fresh for every test as it does for a new process.
 */
public class AppTestRunner extends RobolectricTestRunner {
	private static int count;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Each call takes the next count, giving "fresh.Sandbox0", "fresh.Sandbox1" and so on;
		// Robolectric reuses a sandbox for an equal configuration, and only this unique name makes
		// them unequal.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("fresh.Sandbox" + (count++)).build();
	}
}
