/*
 * Sends a statistics report to a fixed URL each time report is called. The client version and OS
 * fields are set beforehand through the setters and stay 0 until then. report combines them with
 * the Android SDK level and the transport mode, pro flag and UUID from Settings into a
 * form-encoded body. A new PostTask thread runs post, which sends the body and, on HTTP 200, lets
 * readData copy up to 512 bytes of the reply into mJsonData.
 */
package com.wo.voice;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UserData {
	private final String TAG = "USerData";
	private final boolean D = false;
	
	private final String REPORT_URL = "http://stats.example/app/script/report.php";
	/* Maximum response buffer size */
	final int MAX_BUFFER_SIZE = 512;

	/**
	 * Reused for every reply: it is allocated once in the constructor with MAX_BUFFER_SIZE bytes,
	 * and mJsonDataSize records how many bytes the last read filled.
	 */
	private byte[] mJsonData;
	private int mJsonDataSize;
	
	
	private int clientVersion;
	private int clientOsType;
	private int clientOsVersion;
	
	/**
	 * Each report gets its own thread, so the blocking HTTP exchange never runs on the caller's
	 * thread. An IOException ends the thread quietly, so a failed report has no effect on the
	 * caller.
	 */
	class PostTask extends Thread {
		private String parameters;
		
		PostTask(String parameters) {
			this.parameters = parameters;
		} 
		public void run() {
			try {
				post(REPORT_URL, parameters);
			} catch (IOException e) {
			}
		}
	}

	public UserData() {
		mJsonData = new byte[MAX_BUFFER_SIZE];
	}
	
	public void setClientVersion(int version) {
		clientVersion = version;
	}
	
	public void setClientOsType(int osType) {
		clientOsType = osType;
	}
	
	public void setClientOsVersion(int clientOsVersion) {
		this.clientOsVersion = clientOsVersion;
	}
	
	public void report(Settings settings, int durationInSeconds) {
		int serverVersion = android.os.Build.VERSION.SDK_INT;
		int transportMode = settings.getTransportMode();
		boolean isPro= settings.isProBuild();
		String uuid = String.valueOf(settings.getUuid());		
		
		
		// The body is name=value pairs joined with '&'. The boolean renders as "true" or "false",
		// and serverVersion and serverOsType are sent as the fixed values 777 and 0.
		String param = "serverVersion=777&serverOsType=0&serverOsVersion="+serverVersion+
				"&clientVersion="+clientVersion+
				"&clientOsType="+clientOsType+
				"&clientOsVersion="+clientOsVersion+
				"&transport="+transportMode+
				"&duration="+durationInSeconds+
				"&proBuild="+isPro+
				"&uuid="+uuid;
		PostTask postTask = new PostTask(param);
		postTask.start();
	}

	/**
	 * 
	 * @param urlString
	 * @param urlParameters
	 * @return status code from the server
	 * @throws MalformedURLException
	 * @throws ProtocolException
	 * @throws IOException
	 */
	private int post(String urlString, String urlParameters) throws MalformedURLException,  ProtocolException, IOException {
		int statusCode = 0;
		
		URL url = new URL(urlString);		
		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
		try {
			httpConnection.setDoOutput(true); // Is sending a request body.
		    httpConnection.setDoInput(true); // Expects a response body.
			// With redirects off, a 3xx reply only yields its status code, and no body is read.
			httpConnection.setInstanceFollowRedirects(false);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConnection.setRequestProperty("charset", "utf-8");
			// For ASCII parameters this byte count equals what writeBytes sends, which is one byte
			// per char.
			httpConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
			httpConnection.setUseCaches(false);
			
			// Send request
		    DataOutputStream wr = new DataOutputStream (
		        httpConnection.getOutputStream());
		    wr.writeBytes(urlParameters);
		    wr.flush();
		    wr.close();				

			statusCode = httpConnection.getResponseCode();
			
			if (statusCode == HttpURLConnection.HTTP_OK) {
				readData(httpConnection.getInputStream());
			}			
		}
		finally {
			// Runs on the success path and on every exception alike, so the connection is released
			// either way.
			httpConnection.disconnect();
		}
		return statusCode;
	}
	
	/**
	 * 
	 * @param stream
	 * @throws IOException 
	 */
	private void readData(InputStream stream) throws IOException {
		int offset = 0;
		int pos = 0;
		
		// Reads until the buffer is full or the stream ends. For example, reads of 300 and then
		// 212 bytes end with pos 512; 300 bytes followed by -1 end with pos 300.
		for (pos=0; pos < MAX_BUFFER_SIZE; pos += offset) {
			offset = stream.read(mJsonData, pos, MAX_BUFFER_SIZE - pos);
			if (offset == -1) 
				break;
		}
		mJsonDataSize = pos;
	}
}
