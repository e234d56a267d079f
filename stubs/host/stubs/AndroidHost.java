// The host's part under Robolectric, as Android would play it for this app: lets implicit service
// intents pass (Android does for targets below 21, Robolectric never), starts each service the app
// asks for by resolving its action through the manifest, registers the device stand-ins, and runs
// the main looper while the app's background work comes back to it.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.app.Application;
import android.app.Service;
import android.os.Looper;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

public class AndroidHost {

	/**
	 * Robolectric's runner, with org.apache.http taken from httpclient: android-all holds a few old
	 * classes of that package that break httpclient, where Android gives an app the whole legacy library.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	/** Android lets implicit service intents pass for apps that target an SDK below 21. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	/** Android parses XML with its native Expat, which Robolectric lacks; the JDK's parser does that part here. */
	@Implements(Xml.class)
	public static class ExpatXml {
		@Implementation
		protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				reader.setContentHandler(contentHandler);
				reader.parse(new InputSource(new StringReader(xml)));
			} catch (ParserConfigurationException | IOException e) {
				throw new SAXException(e);
			}
		}
	}

	/**
	 * The Facebook SDK asks every connection for chunked streaming, which Android's HttpURLConnection
	 * ignores for a GET and the JDK's refuses; connections here are made as Android's behave.
	 */
	@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
	public static class FacebookConnections {
		@Implementation
		protected static HttpURLConnection createConnection(URL url) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(
					Class.forName("com.facebook.Request", false, AndroidHost.class.getClassLoader()), "getUserAgent"));
			connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
			return connection;
		}
	}

	/** Grants the permissions of the manifest, starts the services replacement and registers the device stand-ins. */
	public static void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ServicesReplacement.ensureStarted();
		Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	/** Runs every service the app has asked for since the last call; tells whether there was one. */
	@SuppressWarnings("unchecked")
	public static boolean runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		boolean ran = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
			// A new service object is built, created and started for every intent, always with
			// startId 1, and it is never destroyed. Android instead keeps one running instance per
			// service, calls onCreate once and gives each start a new startId.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			ran = true;
		}
		return ran;
	}

	/** Runs the main looper and started services until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Waits until no other thread runs the app's or the Facebook SDK's code (a delayed refresh sleeps
	 * and then starts a service), as a test's process ends with its threads; false after the timeout.
	 */
	public static boolean awaitAppThreads(long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (Thread.getAllStackTraces().entrySet().stream()
				.filter(entry -> entry.getKey() != Thread.currentThread())
				.flatMap(entry -> Arrays.stream(entry.getValue()))
				.anyMatch(frame -> frame.getClassName().startsWith("com.bralalia.") || frame.getClassName().startsWith("com.facebook."))) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/** Runs the main looper and started services until a second passes with nothing new to do, in the background too. */
	public static void settle() throws Exception {
		int quiet = 0;
		while (quiet < 20) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			busy |= runStartedServices();
			busy |= !awaitAppThreads(0);
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(50);
		}
	}
}
