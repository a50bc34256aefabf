package com.renralia.securedatamobile.sdw;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Holds the input of one operation at a time. Starting another operation before the callback fires
 * replaces the saved input and callback.
 */
public class VPProtect implements IVPProtect
{
	static int MODE_CARD_EMBEDDED = 0;
	static int MODE_CARD_EXTERNAL = 1;
	static int MODE_STRING = 2;

	private int mode = -1;		// one of the MODE_xxx constants, or -1 when idle
	private String mUrl = null;
	private String mMerchantId = null;
	private String mPAN = null;
	private String mCVV = null;
	private String mInputString = null;
	private String mTweak = null;

	private PIEClient mPIEClient = null;
	private VPException mException = null;
	private IVPCallback mCallback = null;
	private PIESettings mSetting = null;
	
	// whether to keep the key for the next operation
	// (defaults to no)
	private boolean bKeepKey = false;
	
	// timeout for HTTP connection, in seconds
	// (defaults to system value)
	private int mTimeout = 0;

	private static String VERSION = "1.1";
	
	// logger
	private static final Logger LOG = Logger.getLogger(VPProtect.class.getName());

	// constructor
	public VPProtect(String fes, String merchant)
	{
		// set the FES URL and merchant as instance variables so
		// we can use them later
		mUrl = fes;
		mMerchantId = merchant;
		
		// create new instance of the PIE client library
		mPIEClient = new PIEClient();
	}
	
	/**
	 * The id is returned after downloadKey. With cached settings the callback runs synchronously
	 * and can fire before the caller sees this id.
	 */
	public int protectExternalModeWithPANandCVV(String pan, String cvv, IVPCallback callback)
	{
		// save data
		mode = MODE_CARD_EXTERNAL;
		mPAN = pan;
		mCVV = cvv;
		mCallback = callback;
		
		// retrieve PIE settings and perform the PIE
		int id = getUniqueId();
		downloadKey(id);
		
		// return operation ID
		return id;
	}

	public int protectEmbeddedModeWithPANandCVV(String pan, String cvv, IVPCallback callback)
	{
		// save data
		mode = MODE_CARD_EMBEDDED;
		mPAN = pan;
		mCVV = cvv;
		mCallback = callback;
		
		// retrieve PIE settings and perform the PIE
		int id = getUniqueId();
		downloadKey(id);
		
		// return operation ID
		return id;
	}

	public int protectStringWithTweak(String input, String tweak, IVPCallback callback)
	{
		// save data
		mode = MODE_STRING;
		mInputString = input;
		mTweak = tweak;
		mCallback = callback;
		
		// retrieve PIE settings and perform the PIE
		int id = getUniqueId();
		downloadKey(id);
		
		// return operation ID
		return id;
	}
	
	/**
	 * Ids start at 0 and rise by one per operation, wrapping to negative after Integer.MAX_VALUE.
	 */
	int uniqueId = 0;
	
	// return a unique ID
	private synchronized int getUniqueId()
	{
		return uniqueId ++;
	}

	/**
	 * Null or empty input returns false without calling PIEClient. Otherwise the PAN passes when
	 * PIEClient.luhn returns 0.
	 */
	public boolean isValidLuhnChecksumForPAN(String pan)
	{
		if (pan == null || pan.length() == 0)
		{
			return false;
		}
		else
		{
			String distilledPAN = PIEClient.distill(pan);
			int check = PIEClient.luhn(distilledPAN);
			return (check == 0);
		}
	}

	/**
	 * Makes cleanup keep the cached settings, so the next operation skips the download.
	 */
	public void keepSettings()
	{
		bKeepKey = true;
	}
	
	/**
	 * Also drops the cached settings, so the next operation downloads them again.
	 */
	public void discardSettings()
	{
		bKeepKey = false;
		mSetting = null;
	}

	public String getVersion()
	{
		return VERSION;
	}
	
	/**
	 * Values of 0 or less leave the system's connect timeout in place.
	 */
	public void setTimeout(int seconds)
	{
		mTimeout = seconds;
	}
	
	/**
	 * Downloads only when nothing is cached. Cached settings are reused on the calling thread.
	 */
	private void downloadKey(int opID)
	{
		if(mSetting == null)
		{
			// build the url to the Protect FES
			String finalUrl = "https://<url>/pie/v1/<merchant>/getkey.js";
			finalUrl = finalUrl.replace("<url>", mUrl);
			LOG.info(finalUrl);
			finalUrl = finalUrl.replace("<merchant>", mMerchantId);
	
			// launch the network operation on a background thread
			RetrievePIESettingsTask downloadTask = new RetrievePIESettingsTask();
			if(mTimeout > 0) downloadTask.setTimeout(mTimeout);
			downloadTask.setID(opID);
			downloadTask.execute(new String[]{finalUrl});
		}
		else
		{
			setPIESettings(mSetting, opID);
		}
	}
	
	/**
	 * doInBackground runs off the UI thread and onPostExecute runs on it, so callbacks are
	 * delivered on the UI thread.
	 */
	class RetrievePIESettingsTask extends AsyncTask<String, Integer, PIESettings>
	{
		int timeout = 0;
		int opId = 0;
		
		protected void setID(int id)
		{
			opId = id;
		}
		
		protected void setTimeout(int timeout)
		{
			this.timeout = timeout;
		}
		
		// parse an integer setting (digit count or phase) from a line
		protected int parseIntFromLine(String line)
		{
			// Takes the text between the first '=' and the first ';'; e.g. "PIE.L = 6;" gives 6. A
			// missing ';' or a non-number throws, and the catch-all below reports it.
			int semi = line.indexOf(";");
			int eq = line.indexOf("=");
			String value = line.substring(eq + 1, semi);
			value = value.trim();
			return Integer.parseInt(value);
		}
		
		// parse a quoted string (key or key ID) from a line
		protected String parseStringFromLine(String line)
		{
			// Returns the text between the first two double quotes. With fewer than two quotes
			// substring throws.
			int qt1 = line.indexOf("\"");
			int qt2 = line.indexOf("\"", qt1+1);
			return line.substring(qt1+1, qt2);
		}
		
		// worker method
		@Override
		protected PIESettings doInBackground(String... params)
		{
			VPException exception = null;
			PIESettings result = new PIESettings();
			HttpURLConnection conn = null;

			// try to retrieve the data
			// with a series of incremental string
			// manipulations and type conversions...
			// anything that looks wrong is reported as an exception.
			try	
			{
				// create the URL
				URL url = new URL(params[0]);
				
				// connect to it and download the response 
				conn = (HttpURLConnection) url.openConnection();
				// timeout is given in seconds, the connection expects milliseconds
				if(timeout > 0)	conn.setConnectTimeout((int) Math.min(timeout * 1000L, Integer.MAX_VALUE));
				conn.setRequestMethod("GET");
				conn.connect();
				InputStream instr = conn.getInputStream();
				InputStreamReader instrReader = new InputStreamReader(instr);
				BufferedReader buffReader = new BufferedReader(instrReader);
				
				// read the response
				String line = buffReader.readLine();
				// The first matching marker wins, so a line containing several markers is handled
				// by the earliest test. Lines matching none are ignored.
				while (line != null)
				{
					// PIE.L -> leading digits
				    if (line.indexOf("PIE.L") >= 0)
				    {
				    	result.setLeadingDigits(parseIntFromLine(line));
				    }
				    // PIE.E -> trailing digits
				    else if (line.indexOf("PIE.E") >= 0)
				    {
				    	result.setTrailingDigits(parseIntFromLine(line));
				    }
				    // phase
				    else if (line.indexOf("phase") >= 0)
				    {
				    	result.setPhase(parseIntFromLine(line));
				    }
				    // key_id
				    else if (line.indexOf("key_id") >= 0)
				    {
				    	String idStr = parseStringFromLine(line);
				    	try
				    	{
				    		// The key ID is hex; e.g. "ff" gives 255. Reading continues after a
				    		// bad ID, and the missing-settings check below may replace this
				    		// exception.
				    		result.setKeyId(Long.parseLong(idStr, 16));
				    	}
				    	// if the key ID doesn't parse, then make this the exception
				    	catch (NumberFormatException e)
				    	{
				    		exception = new VPException(VPException.CODE_KEYID_CANNOT_BE_PARSED, VPException.KEYID_CANNOT_BE_PARSED);
				    	}
				    }
				    // key string
				    else if (line.indexOf("PIE.K") >= 0)
				    {
				    	String keyStr = parseStringFromLine(line);
				    	// 32 hex characters make the 16 key bytes. A bad key stops reading at
				    	// once.
				    	if (keyStr.length() != 32)
				    	{
				    		exception = new VPException(VPException.CODE_KEY_CANNOT_BE_PARSED, VPException.KEY_CANNOT_BE_PARSED);
				    		result.setException(exception);
				    		return result;
				    	}
				    	byte keySpec[] = new byte[16];
				    	for (int i = 0; i <  16; i ++)
				    	{
				    		try
				    		{
					    		// Each character pair becomes one byte; e.g. "ff" is 255, stored
					    		// as (byte) -1.
					    		keySpec[i] = (byte) Integer.parseInt(keyStr.substring(i * 2, i * 2 + 2), 16);
				    		}
				    		catch (NumberFormatException e)
				    		{
				    			exception = new VPException(VPException.CODE_KEY_CANNOT_BE_PARSED, VPException.KEY_CANNOT_BE_PARSED);
				    			result.setException(exception);
				    			return result;
				    		}
				    	}
				    	result.setEncryptionKey(keySpec);
				    }
				    
				    // read the next line
				    line = buffReader.readLine();			
				}
				
				// if anything is missing, then this is the exception
				if((result.getLeadingDigits() == -1) ||
						(result.getTrailingDigits() == -1) ||
						(result.getPANEncryptionKey() == null) ||
						(result.getKeyId() == -1) ||
						(result.getPhase() == -1))
				{
					exception = new VPException(VPException.CODE_SETTINGS_NOT_PRESENT, VPException.SETTINGS_NOT_PRESENT);
				}
			}
			// problem building the URL
			catch(MalformedURLException e)
			{
				exception = new VPException(VPException.CODE_URL_NOT_VALID, VPException.URL_NOT_VALID);
			}
			// problem downloading the data
			catch (IOException e)
			{
				exception = new VPException(VPException.CODE_NETWORK_ERROR, VPException.NETWORK_ERROR);
			}
			// catch-all for anything not already caught
			catch(Exception e)
			{
				// Also catches the parse failures of the helper methods; the message may be null.
				exception = new VPException(0, e.getMessage());
			}
			// the download is over on every path: release its socket and stream
			finally
			{
				if (conn != null) conn.disconnect();
			}
			if (exception != null)
			{
				result.setException(exception);
			}
			
			// return whatever happened
			return result;
		}
		
		@Override
		protected void onPostExecute(PIESettings settings)
		{
			setPIESettings(settings, opId);
		}
	}
	
	// when the settings are ready, then perform the PIE
	protected void setPIESettings(PIESettings settings, int opID)
	{
		// keep a copy in this object
		mSetting = settings;
		
		// if there was an exception, that's the result that we return
		if (settings.getException() != null)
		{
			// failed settings are not reused by later operations
			mSetting = null;
			mCallback.protectFailed(settings.getException(), opID);
		}
		// otherwise, perform the PIE
		else
		{
			// The client needs the settings before encrypt uses them.
			mPIEClient.setPIESettings(settings);
			try
			{
				encrypt(settings, opID);
			}
			catch (VPException e)
			{
				// Clean up before the callback, so a new operation started from the callback keeps
				// its input.
				cleanup();
				mCallback.protectFailed(e, opID);
			}
		}
	}
	
	/**
	 * When idle (mode -1) this does nothing and no callback fires.
	 */
	public void encrypt(PIESettings settings, int opID) throws VPException
	{
		// for some PIE operations
		PANandCVV pancvv = null;
		VPProtectedResult r = null;
		
		// 1st possible result data object for the "external" mode
		// populate result object and return it
		if (mode == MODE_CARD_EXTERNAL)
		{
			// The true flag is used here and false in embedded mode. Only external results carry
			// phase and key ID.
			pancvv = mPIEClient.ProtectPANandCVV(mPAN, mCVV, true);
			
			VPProtectedCardExternalResult result = new VPProtectedCardExternalResult();
			result.setPAN(pancvv.getPAN());
			result.setCVV(pancvv.getCVV());
			result.setIntegrity(pancvv.getIntegrity());
			result.setPhase(settings.getPhase());
			result.setKeyID(settings.getKeyId());
			
			// cleanup runs before the callback; running it afterwards would wipe an operation
			// started inside the callback.
			cleanup();
			mCallback.protectCardUsingExternalModeSucceeded(result, opID);
		}
	
		// 2nd possible result data object for the "embedded" mode
		// populate result object and return it
		else if (mode == MODE_CARD_EMBEDDED)
		{
			pancvv = mPIEClient.ProtectPANandCVV(mPAN, mCVV, false);

			VPProtectedCardEmbeddedResult result = new VPProtectedCardEmbeddedResult();
			result.setPAN(pancvv.getPAN());
			result.setCVV(pancvv.getCVV());
			result.setIntegrity(pancvv.getIntegrity());

			cleanup();
			mCallback.protectCardUsingEmbeddedModeSucceeded(result, opID);
		}
		// 3rd possible result data object for the "string" mode
		// populate result object and return it
		else if (mode == MODE_STRING)
		{
			VPProtectedStringResult result = new VPProtectedStringResult();
			String output = mPIEClient.ProtectString(mInputString, mTweak);
			result.setPhase(settings.getPhase());
			result.setKeyID(settings.getKeyId());
			result.setCiphertext(output);
			
			cleanup();
			mCallback.protectStringSucceeded(result, opID);
		}
	}

	// clean up anything used on this pass
	private void cleanup()
	{
		mode = -1;
		mException = null;
		mPAN = null;
		mCVV = null;
		mInputString = null;
		mTweak = null;
		
		// Cached settings survive only after keepSettings.
		if(!bKeepKey) mSetting = null;
	}
}
