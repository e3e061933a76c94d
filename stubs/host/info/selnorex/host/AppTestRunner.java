/*
 * Part of the host stand-in: the Robolectric runner of the tests and of PhoneHost. It starts the
 * stand-in server, and keeps httpclient 4.5 and the stand-in server out of Robolectric's sandbox
 * (android-all's own org.apache.http classes would win inside it).
 */
package info.selnorex.host;

import info.selnorex.stubserver.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("info.selnorex.stubserver.")
				.build();
	}

	@Override
	protected void beforeTest(org.robolectric.internal.bytecode.Sandbox sandbox, FrameworkMethod method,
			java.lang.reflect.Method bootstrappedMethod) throws Throwable {
		StubServer.start();
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
