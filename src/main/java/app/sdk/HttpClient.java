/*
 * Sends GET and POST requests to the API host and returns the reply as text, keeping a session
 * cookie between calls on one instance. Each request goes through buildUrl and applyHeaders, reads
 * the reply line by line and ends with storeCookie. postBody and get turn a JSON reply whose
 * status is fail into null, while postParams returns the raw text. Any exception is rethrown as a
 * UException with the original as its cause.
 */
package app.sdk;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.JsonUtils;

public final class HttpClient
{
	/**
	 * In milliseconds; applyHeaders sets it on every connection.
	 */
	public static int connectTimeout = 1000;
	static String host = "api.service.example";
	/**
	 * Joined directly before host, so it must end with "://"; SdkEntry.init may replace both from
	 * manifest meta-data.
	 */
	static String protocol = "https://";
	private String sessionCookie = null;
	private final String cookieHeader;
	/**
	 * Sent as request properties on every request; an apikey entry is also appended to relative
	 * URLs.
	 */
	Map<String, String> headers;

	public HttpClient()
	{
		cookieHeader = "Cookie";
		headers = new HashMap<String, String>(10);
	}

	public final String postParams(String path, Map<String, Object> params) throws UException
	{
		try
		{
			String s = "";
			String u = buildUrl(path);
			URLConnection conn = applyHeaders(new URL(u).openConnection());
			conn.setDoOutput(true);
			conn.setDoInput(true);
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			// Only non-null values are written, and cnt counts written pairs so "&" falls only
			// between them: {a=1, b=null, c="x y"} gives "a=1&c=x+y", in map iteration order.
			Iterator<String> it = params.keySet().iterator();
			String p = "";
			int cnt = 0;
			while(it.hasNext())
			{
				String key = it.next();
				if(cnt != 0 && params.get(key) != null) p += "&";
				if(params.get(key) != null)
				{
					p += key + "=" + URLEncoder.encode(params.get(key).toString(), "UTF-8");
					cnt++;
				}
			}
			os.writeBytes(p);
			os.flush();
			os.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null)
			{
				s += line + "\n";
			}
			storeCookie(conn);
			rd.close();
			return s;
		}
		catch (Exception ex)
		{
			UException e = new UException("Failed to connect to URL.");
			e.initCause(ex);
			throw e;
		}
	}

	public final String postBody(String path, String body) throws UException
	{
		String s;
		try
		{
			s = "";
			String u = buildUrl(path);
			URLConnection conn = applyHeaders(new URL(u).openConnection());
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(body);
			wr.flush();
			wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null)
			{
				s += line + "\n";
			}
			storeCookie(conn);
			rd.close();
		}
		catch (Exception ex)
		{
			UException e = new UException("Failed to connect to URL.");
			e.initCause(ex);
			throw e;
		}
		return isFailure(s) ? null : s;
	}

	public final String get(String path, int connectTimeout, int readTimeout) throws UException
	{
		String s;
		try
		{
			s = "";
			String u = buildUrl(path);
			URLConnection conn = applyHeaders(new URL(u).openConnection());
			// applyHeaders has already set the static timeout, so a zero or negative argument
			// keeps it.
			if(connectTimeout > 0)
				conn.setConnectTimeout(connectTimeout);
			if(readTimeout > 0)
				conn.setReadTimeout(readTimeout);
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null)
			{
				s += line + "\n";
			}
			storeCookie(conn);
			rd.close();
		}
		catch (Exception ex)
		{
			UException e = new UException("Failed to connect to URL.");
			e.initCause(ex);
			throw e;
		}
		return isFailure(s) ? null : s;
	}

	private URLConnection applyHeaders(URLConnection conn)
	{
		conn.setConnectTimeout(HttpClient.connectTimeout);
		// The cookie is set before the header map, so a "Cookie" entry in headers overwrites it.
		if(sessionCookie != null)
			conn.setRequestProperty(cookieHeader, sessionCookie);
		for(Map.Entry<String, String> entry : headers.entrySet())
		{
			conn.setRequestProperty(entry.getKey(), entry.getValue());
		}
		return conn;
	}

	private void storeCookie(URLConnection conn)
	{
		String cookie = conn.getHeaderField("Set-Cookie");
		if(cookie != null)
		{
			// Keeps the text before the first ";", so "sid=a1; Path=/" gives "sid=a1"; a value
			// that starts with ";" leaves the old cookie in place.
			int idx = cookie.indexOf(";");
			if(idx > 0)
			{
				sessionCookie = cookie.substring(0, idx);
			}
			else if(idx < 0)
			{
				sessionCookie = cookie;
			}
		}
	}

	private static boolean isFailure(String s)
	{
		if(s == null)
			return false;

		try
		{
			new JsonUtils();
			// True only when status is the string fail in any case; non-JSON text or a non-string
			// status lands in the catch and gives false.
			if("fail".equalsIgnoreCase((String) JsonUtils.parseMap(s).get("status")))
				return true;
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	private String buildUrl(String path)
	{
		// Listed characters stay as they are, so query separators and existing %-escapes survive
		// while spaces become %20.
		String u = Uri.encode(path, "@#&=*+-_.,:!?()/~'%=");
		if(!u.startsWith("http"))
		{
			u = u.startsWith("/") ? protocol + host + u : protocol + host + "/" + u;

			// apikey is passed in the query string.
			String apikey = headers.get("apikey");
			if(apikey != null)
			{
				// Only relative paths reach here, so "v1/x?a=1" with apikey k becomes protocol +
				// host + "/v1/x?a=1&apikey=k".
				if(u.indexOf("?") > 0)
					u += "&apikey=" + apikey;
				else
					u += "?apikey=" + apikey;
			}
		}
		return u;
	}
}
