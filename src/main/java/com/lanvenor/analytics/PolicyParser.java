package com.lanvenor.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PolicyParser
{
	// The singleton manager for this Context
	private static final Map<Context, PolicyParser> sInstances = new HashMap<Context, PolicyParser>();
	// The application context of the most recently created instance
	private static Context mContext = null;
	// The log tag
	private static final String LOGTAG = "DotAnalytics.Policy";
	// The SDK version
	public static final String SDK_VERSION = "1.6.1";
	// The log version
	public static final String LOG_VERSION = "1.0.2";
	// The default policy filename
	public static final String POLICY_NAME = "policy.xml";

	// The version of the policy.
	public static String POLICY_VERSION = "1.0.0";
	// Whether the timestamp mark is UTC or just system.
	public static boolean ENABLE_UTC = true;
	// Whether print the debug log info to the Logcat or not.
	public boolean DEBUG = true;
	// Whether enable tracking the debug log or not.
	public boolean TRACK_DEBUG_LOG = false;
	// Whether enable tracking the internal exception info or not.
	public boolean TRACK_INTER_ERROR = true;
	// Whether enable tracking the external exception info or not.
	public boolean TRACK_EXTER_ERROR = true;
	// Whether enable tracking the uncaught exception error ot not.
	public boolean TRACK_UNCAUGHT_ERROR = true;
	// Whether enable the reporting event and the dump log is switched on.
	public boolean enableTracking = true;
	// The rollover limits.
	public Long RolloverLimitP0 = 25L;
	/**
	 * Same limit as P0, 25.
	 */
	public Long RolloverLimitP1 = 25L;
	/**
	 * P2 allows 10,240, far more than P0 and P1.
	 */
	public Long RolloverLimitP2 = 10240L;
	// The limit bytes for bulk uploading.
	public Long bulkUploadLimitP0 = 200*1024L;
	/**
	 * 200*1024 = 204,800 bytes.
	 */
	public Long bulkUploadLimitP1 = 200*1024L;
	/**
	 * 200*1024 = 204,800 bytes.
	 */
	public Long bulkUploadLimitP2 = 200*1024L;
	// The value of compression ratio. (0.04D)
	public Double compressionRatio = 0.04D;
	// The ID supercorrection function.
	public boolean idSuperCorrection = true;
	// /param flush
	// Whether using the alarm mechanism to wake CPU up or not
	public boolean alarmWakeup= false;
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day.
	 */
	public Long flushVariableInterval = 24*60*60*1000L;
	/**
	 * The leading 0 factor makes this 0 ms; the remaining factors have no effect on the value.
	 */
	public Long flushVariableSince = 0*15*60*1000L;
	/**
	 * 1*60*60*1000 = 3,600,000 ms, one hour.
	 */
	public Long flushVariableUntil = 1*60*60*1000L;
	/**
	 * The leading 0 factor makes this 0 ms.
	 */
	public Long flushRepairSince = 0*1*10*1000L;
	/**
	 * The leading 0 factor makes this 0 ms.
	 */
	public Long flushRepairUntil = 0*1*60*1000L;
	// /param fixed flush
	public Long flushFixedSince = 30*60*1000L;
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour.
	 */
	public Long flushFixedUntil = 60*60*1000L;
	// /param load
	public Long loadIntervalSince = 4*60*60*1000L; // Looper Load interval (4 hours)
	/**
	 * 6*60*60*1000 = 21,600,000 ms.
	 */
	public Long loadIntervalUntil = 6*60*60*1000L; // Looper Load interval (6 hours)
	// Load immediately
	public boolean effectImmediately = false;
	// The interval to retry
	public Long failRetrySince = 1*60*60*1000L;
	/**
	 * 2*60*60*1000 = 7,200,000 ms, two hours.
	 */
	public Long failRetryUntil = 2*60*60*1000L;
	// The threshold value of the retry times
	public int failRetryTimesLimit = 3;
	// The time elipsed after the data expires (7 days).
	public Long dataExpiration = 7*24*60*60*1000L;
	// The threshold value to determine whether it is a new session or not (30 sec).
	public Long sessionExpiredLimit = 1*30*1000L;
	// The endpoint to accept the report, the server acts as a http/https service.
	public String fixedDataEndpoint = "https://log.vendor.example:9467/putDataHttp";
	// The endpoint to accept the report, the server acts as a http/https service.
	public String variableDataEndpoint = "https://log.vendor.example:9467/putDataHttp";
	// The endpoint to check the policy, the server acts as a http/https service.
	public String policyEndpoint = "https://info.vendor.example:9460/config/policy";
	// The encode of the properties string.
	public String characterEncode = "UTF-8";
	// The data transmition policy
	public int transmitPolicy = 1;
	// The threshold value of the online status for the current reporting data source
	public int waitOnlineTimesLimit = 3;
	// The threshold value of the wifi for the current reporting data source
	public int waitWifiTimesLimit = 16;
	// Alive report interval
	public Long aliveReportInterval = 24*60*60*1000L;
	// Http connect timeout settings
	public int httpConnectTimeout = 30000; // Connect timeout, 30 seconds
	/**
	 * Held in milliseconds as an int, like the connect timeout.
	 */
	public int httpReadingTimeout = 30000; // Reading timeout, 30 seconds
	// Whether enable watching the package added or removed or not
	public boolean watchPackage = false;
	// Whether enable boardcasting intents
	public boolean broadcastIntent = false;
	// Customized action for the boardcasting intents, adjustable
	public String intentAction1 = "com.lanvenor.analytics.ACTION1";
	public String intentAction2 = "com.lanvenor.analytics.ACTION2";
	// The extra data following the intent action
	public String intentExtra1 = "com.lanvenor.analytics.EXTRA1";
	public String intentExtra2 = "com.lanvenor.analytics.EXTRA2";

	// Reserved policy objects
	public Object reversedPolicy1 = "A Policy Object1";
	public Object reversedPolicy2 = "A Policy Object2";


	/**
	 * Returns the PolicyParser instance for the application context.
	 *
	 * @param context The application context you are tracking
	 *
	 * @return The singleton instance of the PolicyParser object, or null if context is null.
	 */
	public static synchronized PolicyParser getInstance(Context context)
	{
		// A null context yields null, so callers must check the result.
		if (null == context)
		{
			Log.e(LOGTAG, "PolicyParser.getInstance got a null context object!");
			return null;
		}

		// The map is read and written only inside this lock, which keeps the check-then-put
		// atomic.
		synchronized (sInstances)
		{
			PolicyParser instance;
			// Instances are keyed by the application context, so calls made with different
			// Activities of one app share one instance.
			Context appContext = context.getApplicationContext();

			if (!sInstances.containsKey(appContext))
			{
				instance = new PolicyParser(appContext);
				sInstances.put(appContext, instance);
			}
			else
			{
				instance = sInstances.get(appContext);
			}

			return instance;
		}
	}// end getInstance

	private PolicyParser(Context context)
	{
		mContext = context;
	}// end PolicyParser.construction

	public void loadPolicys() {

		// A policy.xml in the app's private files directory takes precedence over the bundled
		// asset of the same name.
		File file = new File(mContext.getFilesDir() + "/" + PolicyParser.POLICY_NAME);
		if (!file.exists()) { // use the default local policy.xml: POLICY_NAME
			AssetManager asset = mContext.getAssets();
			try (InputStream is = asset.open(POLICY_NAME)) {

				InternalLog.logDebug(mContext, LOGTAG, "Parse the default policy ...");
				parsePolicys(is);
			} catch(Exception e) {
				InternalLog.logError(mContext, LOGTAG, "Parsing default policy error: ", e);
			}
		} else { // use the remote policy.xml: POLICY_NAME

			try (InputStream in = new FileInputStream(file)) {

				InternalLog.logDebug(mContext, LOGTAG, "Parse the remote policy ...");
				parsePolicys(in);
			} catch(Exception e) {
				// A remote file that fails to parse falls back to the bundled asset. Any fields
				// the remote file set before the failure keep their values unless the asset sets
				// them again, so the result can mix remote and default settings.
				InternalLog.logError(mContext, LOGTAG, "Parsing remote policy error: ", e);

				InternalLog.logDebug(mContext, LOGTAG, "Attempt parsing default policy...");
				AssetManager asset = mContext.getAssets();
				try (InputStream is = asset.open(POLICY_NAME)) {
					parsePolicys(is);

				} catch(Exception el) {
					InternalLog.logError(mContext, LOGTAG, "Parsing default policy error: ", el);
				}
			}
		}
		// This runs after parsing so that the policy's EnableTrackUncaughtError value decides
		// whether the handler is installed. It runs even when both parses fail, and then uses the
		// field default.
		reportUncaughtException();

		// DEBUG is read after parsing, so the policy file, not the field default, controls whether
		// this summary is logged.
		if (DEBUG)
			InternalLog.logDebug(mContext, LOGTAG, "DotAnalytics configured with:\n    SDK_VERSION -> " + SDK_VERSION + "\n    LOG_VERSION -> " + LOG_VERSION + "\n    POLICY_VERSION -> " + POLICY_VERSION + "\n"
					+ "    DEBUG -> " + DEBUG + "\n" +
					"    TRACK_DEBUG_LOG -> " + TRACK_DEBUG_LOG + "\n" +
					"    TRACK_INTER_ERROR -> " + TRACK_INTER_ERROR + "\n" +
					"    TRACK_EXTER_ERROR -> " + TRACK_EXTER_ERROR + "\n" +
					"    TRACK_UNCAUGHT_ERROR -> " + TRACK_UNCAUGHT_ERROR + "\n" +
					"    enableTracking -> " + enableTracking + "\n" +
					"    RolloverLimitP0 -> " + RolloverLimitP0 + "\n" +
					"    RolloverLimitP1 -> " + RolloverLimitP1 + "\n" +
					"    RolloverLimitP2 -> " + RolloverLimitP2 + "\n" +
					"    bulkUploadLimitP0 -> " + bulkUploadLimitP0 + "\n" +
					"    bulkUploadLimitP1 -> " + bulkUploadLimitP1 + "\n" +
					"    bulkUploadLimitP2 -> " + bulkUploadLimitP2 + "\n" +
					"    compressionRatio -> " + compressionRatio + "\n" +
					"    idSuperCorrection -> " + idSuperCorrection + "\n" +
					"    alarmWakeup -> " + alarmWakeup + "\n" +
					"    flushVariableInterval -> " + flushVariableInterval + "\n" +
					"    flushVariableSince -> " + flushVariableSince + "\n" +
					"    flushVariableUntil -> " + flushVariableUntil + "\n" +
					"    flushRepairSince -> " + flushRepairSince + "\n" +
					"    flushRepairUntil -> " + flushRepairUntil + "\n" +
					"    flushFixedSince -> " + flushFixedSince + "\n" +
					"    flushFixedUntil -> " + flushFixedUntil + "\n" +
					"    loadIntervalSince -> " + loadIntervalSince + "\n" +
					"    loadIntervalUntil -> " + loadIntervalUntil + "\n" +
					"    effectImmediately -> " + effectImmediately + "\n" +
					"    failRetrySince -> " + failRetrySince + "\n" +
					"    failRetryUntil -> " + failRetryUntil + "\n" +
					"    failRetryTimesLimit -> " + failRetryTimesLimit + "\n" +
					"    dataExpiration -> " + dataExpiration + "\n" +
					"    sessionExpiredLimit -> " + sessionExpiredLimit + "\n" +
					"    fixedDataEndpoint -> " + fixedDataEndpoint + "\n" +
					"    variableDataEndpoint -> " + variableDataEndpoint + "\n" +
					"    policyEndpoint -> " + policyEndpoint + "\n" +
					"    characterEncode -> " + characterEncode + "\n" +
					"    transmitPolicy -> " + transmitPolicy + "\n" +
					"    waitOnlineTimesLimit -> " + waitOnlineTimesLimit + "\n" +
					"    waitWifiTimesLimit -> " + waitWifiTimesLimit + "\n" +
					"    aliveReportInterval -> " + aliveReportInterval + "\n" +
					"    httpConnectTimeout -> " + httpConnectTimeout + "\n" +
					"    httpReadingTimeout -> " + httpReadingTimeout + "\n" +
					"    enableUTC -> " + ENABLE_UTC + "\n" +
					"    watchPackage -> " + watchPackage + "\n" +
					"    broadcastIntent -> " + broadcastIntent + "\n" +
					"    intentAction1 -> " + intentAction1 + "\n" +
					"    intentAction2 -> " + intentAction2 + "\n" +
					"    intentExtra1 -> " + intentExtra1 + "\n" +
					"    intentExtra2 -> " + intentExtra2 + "\n" +
					"    reversedPolicy1 -> " + reversedPolicy1 + "\n" +
					"    reversedPolicy2 -> " + reversedPolicy2 + "\n");

	}// function loadPolicys() ends


	// Reads the policy values from the given XML stream, one element per setting
	private void parsePolicys(InputStream is) throws XmlPullParserException, IOException
	{
		// Retrieve a pull parser based on Android platform
		XmlPullParser parser = Xml.newPullParser();

		// Parsing the config xml
		parser.setInput(is, "UTF-8");

		// The loop walks every event in the document, so nesting does not matter; a tag is matched
		// by its name alone.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					if ("PolicyVersion".equals(parser.getName()))
					{
						// POLICY_VERSION is static, so parsing through any instance changes it for
						// all of them.
						POLICY_VERSION = parser.nextText();
					}
					else if ("EnableTracking".equals(parser.getName()))
					{
						// Boolean.valueOf returns true only for "true", ignoring case. Any other
						// text, including an empty element, sets the flag to false.
						enableTracking = Boolean.valueOf(parser.nextText());
					}
					else if ("EnableDebugLogging".equals(parser.getName()))
					{
						DEBUG = Boolean.valueOf(parser.nextText());
					}
					else if ("EnableTrackDebug".equals(parser.getName()))
					{
						TRACK_DEBUG_LOG = Boolean.valueOf(parser.nextText());
					}
					else if ("EnableTrackInterError".equals(parser.getName()))
					{
						TRACK_INTER_ERROR = Boolean.valueOf(parser.nextText());
					}
					else if ("EnableTrackExterError".equals(parser.getName()))
					{
						TRACK_EXTER_ERROR = Boolean.valueOf(parser.nextText());
					}
					else if ("EnableTrackUncaughtError".equals(parser.getName()))
					{
						TRACK_UNCAUGHT_ERROR = Boolean.valueOf(parser.nextText());
					}
					else if ("FixedDataEndpoint".equals(parser.getName()))
					{
						fixedDataEndpoint = parser.nextText();
					}
					else if ("VariableDataEndpoint".equals(parser.getName()))
					{
						variableDataEndpoint = parser.nextText();
					}
					else if ("PolicyEndpoint".equals(parser.getName()))
					{
						policyEndpoint = parser.nextText();
					}
					else if ("RolloverLimitP0".equals(parser.getName()))
					{
						// Long.valueOf throws NumberFormatException on empty or non-numeric text.
						// That ends the whole parse, and tags later in the file are not applied.
						RolloverLimitP0 = Long.valueOf(parser.nextText());
					}
					else if ("RolloverLimitP1".equals(parser.getName()))
					{
						RolloverLimitP1 = Long.valueOf(parser.nextText());
					}
					else if ("RolloverLimitP2".equals(parser.getName()))
					{
						RolloverLimitP2 = Long.valueOf(parser.nextText());
					}
					else if ("BulkUploadLimitP0".equals(parser.getName()))
					{
						bulkUploadLimitP0 = Long.valueOf(parser.nextText());
					}
					else if ("BulkUploadLimitP1".equals(parser.getName()))
					{
						bulkUploadLimitP1 = Long.valueOf(parser.nextText());
					}
					else if ("BulkUploadLimitP2".equals(parser.getName()))
					{
						bulkUploadLimitP2 = Long.valueOf(parser.nextText());
					}
					else if ("CompressionRatio".equals(parser.getName()))
					{
						compressionRatio = Double.valueOf(parser.nextText());
					}
					else if ("IDSuperCorrection".equals(parser.getName()))
					{
						idSuperCorrection = Boolean.valueOf(parser.nextText());
					}
					else if ("AlarmWakeup".equals(parser.getName()))
					{
						alarmWakeup = Boolean.valueOf(parser.nextText());
					}
					else if ("FlushVariableInterval".equals(parser.getName()))
					{
						flushVariableInterval = Long.valueOf(parser.nextText());
					}
					else if ("FlushVariableSince".equals(parser.getName()))
					{
						flushVariableSince = Long.valueOf(parser.nextText());
					}
					else if ("FlushVariableUntil".equals(parser.getName()))
					{
						flushVariableUntil = Long.valueOf(parser.nextText());
					}
					else if ("FlushRepairSince".equals(parser.getName()))
					{
						flushRepairSince = Long.valueOf(parser.nextText());
					}
					else if ("FlushRepairUntil".equals(parser.getName()))
					{
						flushRepairUntil = Long.valueOf(parser.nextText());
					}
					else if ("FlushFixedSince".equals(parser.getName()))
					{
						flushFixedSince = Long.valueOf(parser.nextText());
					}
					else if ("FlushFixedUntil".equals(parser.getName()))
					{
						flushFixedUntil = Long.valueOf(parser.nextText());
					}
					else if ("LoadIntervalSince".equals(parser.getName()))
					{
						loadIntervalSince = Long.valueOf(parser.nextText());
					}
					else if ("LoadIntervalUntil".equals(parser.getName()))
					{
						loadIntervalUntil = Long.valueOf(parser.nextText());
					}
					else if ("EffectImmediately".equals(parser.getName()))
					{
						effectImmediately = Boolean.valueOf(parser.nextText());
					}
					else if ("FailRetrySince".equals(parser.getName()))
					{
						failRetrySince = Long.valueOf(parser.nextText());
					}
					else if ("FailRetryUntil".equals(parser.getName()))
					{
						failRetryUntil = Long.valueOf(parser.nextText());
					}
					else if ("FailRetryTimesLimit".equals(parser.getName()))
					{
						// Integer.parseInt fails on bad text just as the Long parsing does. It
						// also rejects values outside the int range.
						failRetryTimesLimit = Integer.parseInt(parser.nextText());
					}
					else if ("DataExpiration".equals(parser.getName()))
					{
						dataExpiration = Long.valueOf(parser.nextText());
					}
					else if ("SessionExpiredLimit".equals(parser.getName()))
					{
						sessionExpiredLimit = Long.valueOf(parser.nextText());
					}
					else if ("Encode".equals(parser.getName()))
					{
						characterEncode = parser.nextText();
					}
					else if ("TransmitPolicy".equals(parser.getName()))
					{
						transmitPolicy = Integer.parseInt(parser.nextText());
					}
					else if ("WaitOnlineTimesLimit".equals(parser.getName()))
					{
						waitOnlineTimesLimit = Integer.parseInt(parser.nextText());
					}
					else if ("WaitWifiTimesLimit".equals(parser.getName()))
					{
						waitWifiTimesLimit = Integer.parseInt(parser.nextText());
					}
					else if ("AliveReportInterval".equals(parser.getName()))
					{
						aliveReportInterval = Long.valueOf(parser.nextText());
					}
					else if ("HttpConnectTimeout".equals(parser.getName()))
					{
						httpConnectTimeout = Integer.parseInt(parser.nextText());
					}
					else if ("HttpReadingTimeout".equals(parser.getName()))
					{
						httpReadingTimeout = Integer.parseInt(parser.nextText());
					}
					else if ("EnableUTC".equals(parser.getName()))
					{
						// ENABLE_UTC is static, so this value is shared by every instance.
						ENABLE_UTC = Boolean.valueOf(parser.nextText());
					}
					else if ("WatchPackage".equals(parser.getName()))
					{
						watchPackage = Boolean.valueOf(parser.nextText());
					}
					else if ("BroadcastIntent".equals(parser.getName()))
					{
						broadcastIntent = Boolean.valueOf(parser.nextText());
					}
					else if ("IntentAction1".equals(parser.getName()))
					{
						intentAction1 = parser.nextText();
					}
					else if ("IntentAction2".equals(parser.getName()))
					{
						intentAction2 = parser.nextText();
					}
					else if ("IntentExtra1".equals(parser.getName()))
					{
						intentExtra1 = parser.nextText();
					}
					else if ("IntentExtra2".equals(parser.getName()))
					{
						intentExtra2 = parser.nextText();
					}
					else if ("ReversedPolicy1".equals(parser.getName()))
					{
						// The reserved fields are declared as Object but always hold a String
						// after parsing.
						reversedPolicy1 = parser.nextText();
					}
					else if ("ReversedPolicy2".equals(parser.getName()))
					{
						reversedPolicy2 = parser.nextText();
					}
					// Tags not listed above are ignored, and their fields keep their current
					// values.
					break;
			}// end switch
			// After nextText() the parser sits on the element's END_TAG. This call moves past it
			// to the next event.
			eventType = parser.next();
		}// end while

	}// end parsePolicys

	private void reportUncaughtException() {
		if (TRACK_UNCAUGHT_ERROR) { // Tracking the uncaught exception info
			// The tracker can be null here, and in that case no handler is installed.
			EventTracker dotTracker = EventTracker.createTracker(mContext);
			if (null != dotTracker) {
				dotTracker.enableUncaughtExceptionHandler();
			}
		}

	}// end reportUncaughtException


	// Broadcast the policy intent if needed
	public void broadcastCustomedIntents()
	{
		// Nothing is sent unless the policy has turned BroadcastIntent on.
		if (!broadcastIntent) {
			return;
		}

		Intent boardcastIntent = new Intent();

		boardcastIntent.setAction(intentAction1);
		boardcastIntent.putExtra("extra1", intentExtra1);
		boardcastIntent.putExtra("extra2", intentExtra2);
		mContext.sendBroadcast(boardcastIntent);
		// An intent carries one action, so the second action goes out on a copy.
		mContext.sendBroadcast(new Intent(boardcastIntent).setAction(intentAction2));

	}

}// end class
