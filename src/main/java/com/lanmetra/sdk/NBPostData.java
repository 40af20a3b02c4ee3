package com.lanmetra.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
  * Class with the submission of data to respective registry
  *
 */
class NBPostData {
	
	/**
	 * Description : method used to send data to the server 
	 * 
	 * @param String U
	 * @param String R
	 * @return String
	 * @see URLConnection
	 * @see OutputStreamWriter
	 * @see InputStreamReader
	 */
	public static String postData( String U, String R ) {
		// Returns the response body with line breaks removed, or "" on any failure, so callers
		// cannot tell an empty reply from an error.
		String line="";
		HttpURLConnection conn = null;
		OutputStreamWriter writer = null;
		BufferedReader rd = null;
		try {
	         URL url = new URL( U );
	         URLConnection urlConnection=url.openConnection();
	         
	         // open connection
	         conn=( HttpURLConnection ) urlConnection;
	         conn.setDoOutput( true );
	         
	         // Only the connect timeout is set, to 6 seconds.
	         conn.setConnectTimeout(6000); // timeout de conexao
	         // R is written as is, so it must already be form-encoded.
	         conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
	         // sets POST method
	         conn.setRequestMethod( "POST" );
	         
	         // write parameters
	         writer = new OutputStreamWriter( conn.getOutputStream() );
	         writer.write( R );
	         writer.flush();
	         writer.close();
	         
	         // For HTTP error statuses getInputStream throws IOException, which ends in an empty
	         // result.
	         InputStreamReader irs = new InputStreamReader( conn.getInputStream( ) );
	         rd = new BufferedReader( irs );
	         StringBuilder sb = new StringBuilder( );
	         String line1 = "";
	         while (( line1 = rd.readLine( ) ) != null) sb.append( line1 );
	         line = sb.toString( );
	         
	         // close
	         irs.close();
	         rd.close();
	         conn.disconnect( );
		} catch (SocketTimeoutException ste){
			LanmeTra.warn_d("Connection Timeout! " + ste.getLocalizedMessage());
		} catch (IOException ioe){
			LanmeTra.warn_d("IOException on connect to server! " + ioe.getLocalizedMessage());
		} catch (Exception e){
			LanmeTra.warn_d("Exception on connect to server! "  + e.getLocalizedMessage());
		} finally {
			if (writer != null) try { writer.close(); } catch (IOException e) {}
			if (rd != null) try { rd.close(); } catch (IOException e) {}
			if (conn != null) conn.disconnect();
		}

		return line;
	}
	
	/**
	 * Description : MD5 hex digest of the string, empty when MD5 is unavailable
	 * 
	 * @param String md5
	 * @return String
	 * @see MessageDigest
	 */
	public static String md5(String s) {
	    MessageDigest digest;
	    
	    try {
	        // Java platforms are required to provide MD5, so the empty return is not expected in
	        // practice.
	        digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        // getBytes uses the platform's default charset.
	        digest.update(s.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < len; i++) {sb.append(Integer.toHexString(a[i] & 0xFF));}
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    
	    return "";
	}
}
