/*
 * Wraps an HttpClient for one URI and reports the outcome of the last GET as a status string.
 * execute sends a plain GET, while execute(boolean) adds an Accept-Encoding: gzip header and wraps
 * the body in a GZIPInputStream. Both reset the status to SUCCESS first and return null with an
 * error status when the request fails, so callers check getStatus before reading the stream.
 * executePost sends form parameters and returns the raw response, leaving the status untouched.
 */
package com.jalvenia.transportation.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebServiceModule {
	public static final String SUCCESS = "success";
	public static final String ERROR_CONNECTION_TIMEOUT = "error_connection_timeout";
	public static final String ERROR_GENERAL = "error_general";
	public static final String ERROR_MODULE_REUSED = "error_moduled_reused";
	
	/**
	 * Connection and socket read timeouts of 60 seconds each, applied to every request made
	 * through this module's client.
	 */
	private static final int SOCKET_TIMEOUT = 60000;
	private static final int CONNECTION_TIMEOUT = 60000;
	
	private URI mUri;
	private HttpClient mHttpClient;
	private String mStatus;
	
	public WebServiceModule(URI uri) {
		mUri = uri;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		mHttpClient = new DefaultHttpClient(httpParams);
	}
	
	public InputStream execute() {
		InputStream responseStream = null;
		mStatus = SUCCESS;
		HttpGet get = new HttpGet(mUri);
		HttpResponse response;
		try {
			response = mHttpClient.execute(get);
			HttpEntity entity = response.getEntity();
			responseStream = entity.getContent();
		} catch (SocketTimeoutException e) {
			mStatus = ERROR_CONNECTION_TIMEOUT;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			mStatus = ERROR_GENERAL;
			e.printStackTrace();
		} catch (IOException e) {
			mStatus = ERROR_GENERAL;
			e.printStackTrace();
		}
		return responseStream;
	}
	
	/**
	 * If the body is not gzip data the GZIPInputStream constructor throws, which lands in the
	 * IOException branch and reports ERROR_GENERAL.
	 */
	public InputStream execute(boolean enGzip) {
		InputStream responseStream = null;
		mStatus = SUCCESS;
		HttpGet get = new HttpGet(mUri);
		// Add gzip header
		get.addHeader("Accept-Encoding", "gzip");
		HttpResponse response;
		try {
			response = mHttpClient.execute(get);
			HttpEntity entity = response.getEntity();
			responseStream = entity.getContent();
			responseStream = new GZIPInputStream(responseStream);
		} catch (SocketTimeoutException e) {
			mStatus = ERROR_CONNECTION_TIMEOUT;
		} catch (ClientProtocolException e) {
			mStatus = ERROR_GENERAL;
			e.printStackTrace();
		} catch (IOException e) {
			mStatus = ERROR_GENERAL;
			e.printStackTrace();
		}
		return responseStream;
	}
	
	/**
	 * Returns null when any caught exception occurs; mStatus is not changed, so getStatus still
	 * reflects the last GET.
	 */
	public HttpResponse executePost(List<? extends NameValuePair> params, Map<String, String> headers) {
		HttpPost httpPost = new HttpPost(mUri);
		HttpResponse httpResponse = null;
		try {
			for (String k: headers.keySet()) {
				httpPost.addHeader(k, headers.get(k));
			}
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(entity);
			httpResponse = mHttpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return httpResponse;
	}
	
	/**
	 * Null until execute or execute(boolean) has run.
	 */
	public String getStatus() {
		return mStatus;
	}
}
