package com.renralia.securedatamobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renralia.securedatamobile.sdw.IVPCallback;
import com.renralia.securedatamobile.sdw.VPException;
import com.renralia.securedatamobile.sdw.VPProtect;
import com.renralia.securedatamobile.sdw.VPProtectedCardEmbeddedResult;
import com.renralia.securedatamobile.sdw.VPProtectedCardExternalResult;
import com.renralia.securedatamobile.sdw.VPProtectedStringResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's use of the library, with Robolectric as its Android host: protects a PAN and CVV in
 * both modes and a string with a tweak, and prints each result or error. Left out of the default
 * test run; the README tells how to start it against the FES stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectExample implements IVPCallback
{
	boolean done;

	public void protectCardUsingExternalModeSucceeded(VPProtectedCardExternalResult result, int id)
	{
		System.out.println("External mode:\n" + result);
		done = true;
	}

	public void protectCardUsingEmbeddedModeSucceeded(VPProtectedCardEmbeddedResult result, int id)
	{
		System.out.println("Embedded mode:\n" + result);
		done = true;
	}

	public void protectStringSucceeded(VPProtectedStringResult result, int id)
	{
		System.out.println("String:\n" + result);
		done = true;
	}

	public void protectFailed(VPException e, int id)
	{
		System.out.println("Failed with code " + e.getErrorCode() + ": " + e.getMessage());
		done = true;
	}

	/** One operation at a time: the app's main looper runs until its callback has come. */
	void await() throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 30000; !done && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		done = false;
	}

	@Test
	public void protect() throws Exception
	{
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("trustStore", "target/fes-localhost.p12"));
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		String pan = System.getProperty("pan", "4111 1111 1111 1111");
		String cvv = System.getProperty("cvv", "123");

		VPProtect vp = new VPProtect(System.getProperty("fes", "localhost:8443"), System.getProperty("merchant", "merchant1"));
		vp.protectExternalModeWithPANandCVV(pan, cvv, this);
		await();
		vp.protectEmbeddedModeWithPANandCVV(pan, cvv, this);
		await();
		vp.protectStringWithTweak(System.getProperty("text", "Hello, world"), System.getProperty("tweak", "example"), this);
		await();
	}
}
