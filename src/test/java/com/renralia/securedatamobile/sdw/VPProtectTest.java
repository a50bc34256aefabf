/*
 * Runs VPProtect against the HTTPS settings server from stubs/FesStandIn.java, started once as a
 * child process whose port and Process are shared by the tests. The main looper is idled until
 * each asynchronous protect call has reported to its IVPCallback. Results are compared with a
 * PIEClient holding the same served settings. Further tests cover input errors, the largest
 * timeout, and settings kept after their server is gone.
 */
package com.renralia.securedatamobile.sdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VPProtect against the FES stand-in (stubs/FesStandIn.java), run in its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class VPProtectTest
{
	static final String PAN = "4111 1111 1111 1111";
	static int port;
	static Process fes;

	/** Starts the stand-in on a free port and trusts its certificate. */
	static Process startStandIn(int port) throws Exception
	{
		// Uses the running JVM's own java launcher, which can run the single source file directly.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The server's stderr is merged into its stdout, so errors show up in the loop below, and
		// the port is passed as its argument.
		Process p = new ProcessBuilder(java, "stubs/FesStandIn.java", String.valueOf(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Blocks until the server prints its "listening" line; a null line means the process ended
		// first, and the assertion then fails.
		for (String line = out.readLine(); line == null || !line.contains("listening"); line = out.readLine())
			assertNotNull("the FES stand-in stopped", line);
		// The server's key store doubles as the JVM-wide trust store and must be set before any
		// TLS connection is made.
		System.setProperty("javax.net.ssl.trustStore", "target/fes-localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		return p;
	}

	static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read and then released for the server
		// to bind.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		port = freePort();
		fes = startStandIn(port);
	}

	@AfterClass
	public static void stop()
	{
		fes.destroy();
	}

	static class Outcome implements IVPCallback
	{
		/**
		 * Stays null until a callback arrives; an error is stored the same way as a result.
		 */
		Object value;

		public void protectCardUsingEmbeddedModeSucceeded(VPProtectedCardEmbeddedResult r, int id) { value = r; }

		public void protectCardUsingExternalModeSucceeded(VPProtectedCardExternalResult r, int id) { value = r; }

		public void protectStringSucceeded(VPProtectedStringResult r, int id) { value = r; }

		public void protectFailed(VPException e, int id) { value = e; }
	}

	/** Starts one protect call and idles the main looper until its callback has run. */
	static Object run(Consumer<IVPCallback> call) throws InterruptedException
	{
		Outcome outcome = new Outcome();
		call.accept(outcome);
		// Callbacks come through tasks posted to the main looper, which Robolectric only runs when
		// idled, so the loop idles it every 10 ms for up to 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; outcome.value == null && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("no callback", outcome.value);
		return outcome.value;
	}

	static int code(Object outcome)
	{
		// Only valid for an outcome that is a VPException; a successful result would throw
		// ClassCastException here.
		return ((VPException) outcome).getErrorCode();
	}

	/** The settings that the stand-in serves to this merchant, read by VPProtect's own parser. */
	static PIESettings served(VPProtect vp, String merchant)
	{
		// Calls the task's doInBackground on this thread with the same URL shape the server
		// answers, so the settings are read by VPProtect's own parser.
		return vp.new RetrievePIESettingsTask().doInBackground("https://localhost:" + port + "/pie/v1/" + merchant + "/getkey.js");
	}

	@Test
	public void protectCallsUseTheMerchantsServedSettings() throws Exception
	{
		VPProtect vp = new VPProtect("localhost:" + port, "m1");
		PIESettings settings = served(vp, "m1");
		PIEClient client = new PIEClient();
		// With the served key and settings, the client's output must match VPProtect's exactly.
		client.setPIESettings(settings);

		VPProtectedCardExternalResult ext = (VPProtectedCardExternalResult) run(cb -> vp.protectExternalModeWithPANandCVV(PAN, "123", cb));
		PANandCVV expected = client.ProtectPANandCVV(PAN, "123", true);
		assertEquals(expected.getPAN(), ext.getPAN());
		assertEquals(expected.getCVV(), ext.getCVV());
		assertEquals(expected.getIntegrity(), ext.getIntegrity());
		assertEquals(settings.getKeyId(), ext.getKeyID());
		// The server always serves phase 0.
		assertEquals(0, ext.getPhase());

		VPProtectedCardEmbeddedResult emb = (VPProtectedCardEmbeddedResult) run(cb -> vp.protectEmbeddedModeWithPANandCVV(PAN, "123", cb));
		expected = client.ProtectPANandCVV(PAN, "123", false);
		assertEquals(expected.getPAN(), emb.getPAN());
		assertEquals(expected.getCVV(), emb.getCVV());
		assertEquals(expected.getIntegrity(), emb.getIntegrity());

		VPProtectedStringResult str = (VPProtectedStringResult) run(cb -> vp.protectStringWithTweak("secret text", "tweak", cb));
		assertEquals(client.ProtectString("secret text", "tweak"), str.getCiphertext());
		assertEquals(settings.getKeyId(), str.getKeyID());

		// The server makes a separate random key for each merchant, so m2's output differs from
		// m1's.
		VPProtect other = new VPProtect("localhost:" + port, "m2");
		VPProtectedCardExternalResult ext2 = (VPProtectedCardExternalResult) run(cb -> other.protectExternalModeWithPANandCVV(PAN, "123", cb));
		assertNotEquals(ext.getPAN() + ext.getCVV(), ext2.getPAN() + ext2.getCVV());
	}

	@Test
	public void badInputReachesProtectFailed() throws Exception
	{
		VPProtect vp = new VPProtect("localhost:" + port, "m1");
		// Bad input is reported through protectFailed rather than thrown.
		assertEquals(VPException.CODE_PAN_VALIDATION_ERROR, code(run(cb -> vp.protectExternalModeWithPANandCVV("4111 1111 1111", "123", cb))));
	}

	@Test
	public void timeoutIsGivenInSeconds() throws Exception
	{
		VPProtect vp = new VPProtect("localhost:" + port, "m1");
		// The call must still succeed with the largest int timeout.
		vp.setTimeout(Integer.MAX_VALUE);
		assertEquals(VPProtectedStringResult.class, run(cb -> vp.protectStringWithTweak("secret text", null, cb)).getClass());
	}

	@Test
	public void keptSettingsOutliveTheServerUntilDiscarded() throws Exception
	{
		// A separate server, so destroying it leaves the shared one running for the other tests.
		int ownPort = freePort();
		Process own = startStandIn(ownPort);
		VPProtect vp = new VPProtect("localhost:" + ownPort, "m1");
		// Called before the first protect, so the settings fetched by that call are kept for later
		// calls.
		vp.keepSettings();
		Object first = run(cb -> vp.protectExternalModeWithPANandCVV(PAN, "123", cb));
		own.destroy();
		// Waiting for the process to end ensures the port is closed before the next call.
		own.waitFor();

		VPProtectedCardExternalResult again = (VPProtectedCardExternalResult) run(cb -> vp.protectExternalModeWithPANandCVV(PAN, "123", cb));
		// The kept key gives the same output for the same PAN with no server reachable.
		assertEquals(((VPProtectedCardExternalResult) first).getPAN(), again.getPAN());

		vp.discardSettings();
		// Once the kept settings are discarded they must be fetched again, and with the server
		// gone that ends in a network error.
		assertEquals(VPException.CODE_NETWORK_ERROR, code(run(cb -> vp.protectExternalModeWithPANandCVV(PAN, "123", cb))));
	}
}
