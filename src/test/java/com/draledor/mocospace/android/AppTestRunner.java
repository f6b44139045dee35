/*
 * Changes RobolectricTestRunner only in how it builds the class-loader configuration for each test
 * method.
 */
package com.draledor.mocospace.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to the httpclient jars, whose 4.x classes
 * android-all's legacy copies would otherwise replace.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Copies the default configuration and adds one exclusion. The trailing dot limits it to
        // org.apache.http and its subpackages, not to any package whose name merely starts with
        // those letters.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
