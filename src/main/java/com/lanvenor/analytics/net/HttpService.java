/*
 * Sends analytics traffic as HTTP POST requests through the Apache HttpClient, and reports network
 * state from ConnectivityManager. Each performRequest builds its own client, with timeouts read
 * from the PolicyParser singleton and a scheme registry that uses the caller's SSLSocketFactory
 * for https. The three variants differ in body: a JSON string, a gzip file, or no body for a
 * policy download whose 200 reply is saved to disk. All three return the HTTP status code, log any
 * reply other than 200 as a JSON error line, and turn a null response into 204. The connectivity
 * checks answer true when the app lacks permission to ask.
 */
package com.lanvenor.analytics.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.PolicyParser;
import com.lanvenor.analytics.StoredPreferencesUtils;
import com.lanvenor.analytics.utils.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService implements RemoteService
{
	private static final String LOGTAG = "DotAnalytics.Https";
	/**
	 * Supplies the connectivity service, the package name for headers, and the key for the
	 * PolicyParser singleton and for logging.
	 */
	private final Context mContext;

	public HttpService(Context context) {
		mContext = context;
	}

	@Override
	public boolean isOnline()
	{
		boolean isOnline;
		try {
			ConnectivityManager cm =
					(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Connecting counts as online, so a network that is still coming up already passes
			// this check.
			isOnline = (netInfo != null && netInfo.isConnectedOrConnecting());
			if (PolicyParser.getInstance(mContext).DEBUG) {
				InternalLog.logDebug(mContext, LOGTAG, "ConnectivityManager says we " + (isOnline ? "are" : "are not") + " online");
			}
		} catch (SecurityException e) {
			// Without permission to read network state the check fails open: true is returned, so
			// sends are still attempted.
			isOnline = true;
			if (PolicyParser.getInstance(mContext).DEBUG) {
				InternalLog.logDebug(mContext, LOGTAG, "Don't have permission to check connectivity, will " +
						"assume we are online");
			}
		}

		return isOnline;
	}

	@Override
	public boolean isWifiOnline()
	{
		boolean isOnline;
		try {
			ConnectivityManager cm =
					(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Only the type of the active network is compared here; its connection state is not
			// checked.
			isOnline = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			if (PolicyParser.getInstance(mContext).DEBUG) {
				InternalLog.logDebug(mContext, LOGTAG, "ConnectivityManager says wifi " + (isOnline ? "is" : "is not")
						+ " online");
			}
		} catch (SecurityException e) {
			// Same fallback as isOnline: without permission this returns true whatever the network
			// type.
			isOnline = true;
			if (PolicyParser.getInstance(mContext).DEBUG) {
				InternalLog.logDebug(mContext, LOGTAG, "Don't have permission to check connectivity, will " +
						"assume we are online");
			}
		}

		return isOnline;
	}

	@Override
	public boolean isMobileOnline()
	{
		boolean isOnline;
		try {
			ConnectivityManager cm =
					(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Same rule as the wifi check, applied to the mobile type.
			isOnline = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
			if (PolicyParser.getInstance(mContext).DEBUG) {
				InternalLog.logDebug(mContext, LOGTAG, "ConnectivityManager says mobile " + (isOnline ?
						"is" : "is not") + " online");
			}
		} catch (SecurityException e) {
			isOnline = true;
			if (PolicyParser.getInstance(mContext).DEBUG) {
				InternalLog.logDebug(mContext, LOGTAG, "Don't have permission to check connectivity, will " +
						"assume we are online");
			}
		}

		return isOnline;
	}

	@Override
	public int performRequest(String endpointUrl, String postData, SSLSocketFactory socketFactory) throws ServiceUnavailableException, IOException
	{
		if (PolicyParser.getInstance(mContext).DEBUG) {
			InternalLog.logDebug(mContext, LOGTAG, "Attempting request to " + endpointUrl);
		}

		// Fresh params on every call: HTTP 1.1, a UTF-8 content charset, and connect and read
		// timeouts in milliseconds read from the policy at send time, so a changed policy applies
		// to the next request.
		final HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(httpParams, PolicyParser.getInstance(mContext).httpConnectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, PolicyParser.getInstance(mContext).httpReadingTimeout);
		SchemeRegistry registry = new SchemeRegistry();
		try
		{
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// The caller's factory serves every https URL on port 443, while plain http on port 80
			// uses the platform socket factory; a failure here is logged and the client is built
			// with whatever got registered.
			registry.register(new Scheme("https", socketFactory, 443));
		}
		catch (Exception e)
		{
			InternalLog.logError(mContext, LOGTAG, "Register scheme error: ", e);
		}
		// A new thread-safe manager and client are made per call, so nothing is pooled across
		// requests, and the Connection: close header below ends each connection after its reply.
		final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, registry);
		final HttpClient httpClient = new DefaultHttpClient(conMgr, httpParams);

		final HttpPost httpPost = new HttpPost(endpointUrl);
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setHeader("Connection", "close");
		// These version and package headers go on every request from all three variants.
		httpPost.setHeader("SDK-Version", PolicyParser.SDK_VERSION);
		httpPost.setHeader("Policy-Version", PolicyParser.POLICY_VERSION);
		httpPost.setHeader("Package-Name", mContext.getPackageName());

		// The body is encoded as UTF-8 to match the content charset set above.
		final StringEntity createdEntity = new StringEntity(postData, "UTF-8");

		httpPost.setEntity(createdEntity);

		// Logs the whole request body on every call, not only when the policy's DEBUG flag is on.
		InternalLog.logDebug(mContext, LOGTAG, "calling endpoint url " + endpointUrl + " with POST data [" + postData + "]");

		// An IOException from the network, including connect and read timeouts, goes straight to
		// the caller; there is no retry here.
		final HttpResponse response = httpClient.execute(httpPost);

		// Starts at 200 but is always replaced, either by the real status code or by 204 when no
		// response object comes back.
		int resCode = 200;
		if (null != response)
		{
			resCode = response.getStatusLine().getStatusCode();
			final HttpEntity resEntity = response.getEntity();
			// Reads the whole response, which also frees the connection. A response with no body,
			// such as 204, has no entity and reads as empty text.
			String sResponseText = (resEntity == null) ? "" : EntityUtils.toString(resEntity, "UTF-8");
			InternalLog.logDebug(mContext, LOGTAG, "got result [" + resCode + "] with data [" + sResponseText + "] for fixed data transmition.");

			// Any status other than exactly 200, even another 2xx code such as 201, is logged as
			// an error; the code is still returned for the caller to act on.
			if (resCode != 200) {
				JSONObject errorText = new JSONObject();
				try {
					// The error text joins reason phrase, body and code, so a 404 with body oops
					// gives Not Found:oops[404] under one JSON key.
					errorText.put("ErrorText(JSON)", response.getStatusLine().getReasonPhrase() + ":" + sResponseText + "[" + resCode + "]");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				InternalLog.logError(mContext, LOGTAG, errorText.toString());
			}
		}
		else
		{
			InternalLog.logDebug(mContext, LOGTAG, "Empty Response: " + Integer.toString(HttpStatus.SC_NO_CONTENT));
			// A null response is reported as 204, so the caller sees no content instead of a plain
			// success.
			resCode = HttpStatus.SC_NO_CONTENT;
		}
		return resCode;
	}

	/**
	 * Uploads a file; setup, headers and result handling match the JSON variant, with an AppId
	 * header added and the file as the body.
	 */
	@Override
	public int performRequest(String endpointUrl, File file, SSLSocketFactory socketFactory) throws ServiceUnavailableException, IOException
	{
		if (PolicyParser.getInstance(mContext).DEBUG) {
			InternalLog.logDebug(mContext, LOGTAG, "Attempting request to " + endpointUrl);
		}

		final HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(httpParams, PolicyParser.getInstance(mContext).httpConnectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, PolicyParser.getInstance(mContext).httpReadingTimeout);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		try
		{
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", socketFactory, 443));
		}
		catch (Exception e)
		{
			InternalLog.logError(mContext, LOGTAG, "Register scheme error: ", e);
		}
		final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		final HttpClient httpClient = new DefaultHttpClient(conMgr, httpParams);

		final HttpPost httpPost = new HttpPost(endpointUrl);
		httpPost.setHeader("Content-Type", "application/gzip");
		httpPost.setHeader("Connection", "close");
		httpPost.setHeader("SDK-Version", PolicyParser.SDK_VERSION);
		httpPost.setHeader("Policy-Version", PolicyParser.POLICY_VERSION);
		httpPost.setHeader("Package-Name", mContext.getPackageName());

		// The AppId is read from the stored userInfo app info on each call.
		String appId = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext, "userInfo"), "appId");
		httpPost.setHeader("AppId", appId);

		// The file's bytes are sent as they are under the gzip content type; nothing is compressed
		// here, so the file must already hold gzip data.
		final FileEntity createdEntity = new FileEntity(file, "application/gzip");
		httpPost.setEntity(createdEntity);

		// Only the file path is logged, never its content.
		InternalLog.logDebug(mContext, LOGTAG, "calling endpoint url " + endpointUrl + " with POST data [" + file.toString() + "]");

		final HttpResponse response = httpClient.execute(httpPost);

		int resCode = 200;
		if (null != response)
		{
			resCode = response.getStatusLine().getStatusCode();
			final HttpEntity resEntity = response.getEntity();
			String sResponseText = (resEntity == null) ? "" : EntityUtils.toString(resEntity, "UTF-8");
			InternalLog.logDebug(mContext, LOGTAG, "got result [" + resCode + "] with data [" + sResponseText + "] for variable data transmition.");

			if (resCode != 200) {
				JSONObject errorText = new JSONObject();
				try {
					// Same error format as the JSON variant, stored under a GZIP key.
					errorText.put("ErrorText(GZIP)", response.getStatusLine().getReasonPhrase() + ":" + sResponseText + "[" + resCode + "]");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				InternalLog.logError(mContext, LOGTAG, errorText.toString());
			}
		}
		else
		{
			InternalLog.logDebug(mContext, LOGTAG, "Empty Response: " + Integer.toString(HttpStatus.SC_NO_CONTENT));
			resCode = HttpStatus.SC_NO_CONTENT;
		}

		return resCode;
	}

	/**
	 * Fetches a policy: it sends a POST with no body and writes a 200 reply to filePath/fileName.
	 */
	@Override
	public int performRequest(String endpointUrl, String filePath, String fileName, SSLSocketFactory socketFactory) throws ServiceUnavailableException, IOException
	{
		if (PolicyParser.getInstance(mContext).DEBUG) {
			InternalLog.logDebug(mContext, LOGTAG, "Attempting request to " + endpointUrl);
		}

		final HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(httpParams, PolicyParser.getInstance(mContext).httpConnectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, PolicyParser.getInstance(mContext).httpReadingTimeout);
		SchemeRegistry registry = new SchemeRegistry();
		try
		{
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", socketFactory, 443));
		}
		catch (Exception e)
		{
			InternalLog.logError(mContext, LOGTAG, "Register scheme error: ", e);
		}
		final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, registry);
		final HttpClient httpClient = new DefaultHttpClient(conMgr, httpParams);

		final HttpPost httpPost = new HttpPost(endpointUrl);
		httpPost.setHeader("Content-Type", "application/xml");
		httpPost.setHeader("Connection", "close");
		httpPost.setHeader("SDK-Version", PolicyParser.SDK_VERSION);
		httpPost.setHeader("Policy-Version", PolicyParser.POLICY_VERSION);
		httpPost.setHeader("Package-Name", mContext.getPackageName());
		// With no entity set, the request carries no body, and the policy comes only from the
		// response.
		httpPost.setEntity(null);

		InternalLog.logDebug(mContext, LOGTAG, "calling endpoint url " + endpointUrl + " with policy loading request.");

		final HttpResponse response = httpClient.execute(httpPost);

		int resCode = 200;
		if (null != response)
		{
			resCode = response.getStatusLine().getStatusCode();
			final HttpEntity resEntity = response.getEntity();
			String sResponseText = (resEntity == null) ? "" : EntityUtils.toString(resEntity, "UTF-8");

			// A successful response body is the policy file; store it under the given path.
			if (resCode == 200) {
				// This overwrites any earlier file of the same name. If writing fails, the
				// IOException goes to the caller after the stream is closed. getBytes uses the
				// platform default charset.
				FileOutputStream fos = new FileOutputStream(filePath + "/" + fileName);
				try {
					fos.write(sResponseText.getBytes());
					fos.flush();
				} finally {
					fos.close();
				}
			}

			// Logged after the write, so a failed write throws before this line and before any
			// error log.
			InternalLog.logDebug(mContext, LOGTAG, "got result [" + resCode + "] with data [" + sResponseText + "] for fixed data transmition.");

			if (resCode != 200) {
				JSONObject errorText = new JSONObject();
				try {
					// Same error format, under an XML key; a reply other than 200 writes no file
					// and leaves an existing policy file untouched.
					errorText.put("ErrorText(XML)", response.getStatusLine().getReasonPhrase() + ":" + sResponseText + "[" + resCode + "]");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				InternalLog.logError(mContext, LOGTAG, errorText.toString());
			}
		}
		else
		{
			InternalLog.logDebug(mContext, LOGTAG, "Empty Response: " + Integer.toString(HttpStatus.SC_NO_CONTENT));
			// A null response returns 204 and writes no file.
			resCode = HttpStatus.SC_NO_CONTENT;
		}
		return resCode;
	}
}
