package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.StandInServer;

/**
 * Runs the app under Robolectric as the tests and the start see it: the stand-in server runs outside the sandbox
 * (plain JDK TLS), once per JVM, and its classes are shared with the sandbox so a test can set its state.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public static final StandInServer SERVER = new StandInServer();

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // the app's CrashHandler hands on to this one instead of ending the JVM
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        try {
            SERVER.start();
            // JDK TLS is set up before Robolectric adds Conscrypt as a provider, which the server's side can't use
            javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server.")
                .doNotAcquirePackage("testsupport.AppTestRunner")
                .build();
    }
}
