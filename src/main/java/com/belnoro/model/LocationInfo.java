/*
 * Resolves a country code once: the first getInstance call keeps the context and builds the single
 * instance. Its constructor uses a code saved in shared preferences, or else POSTs to a remote
 * endpoint and saves the body of a 200 reply. The code stays "us" when lookup fails, because
 * exceptions are swallowed.
 */
package com.belnoro.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class LocationInfo {
	private static LocationInfo _instance = null;
	private static Context m_Context;
	private static final String CC = "us";
	public static String locationUrl = "http://203.0.113.24/apps/GetLocationCode/GetLocation.aspx?method=all";
	public String country_code = CC;
	private LocationInfo(){
		GetLocation();
	}
	
	private void GetLocation() {
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		String savedCode;
		try {
			prefs = m_Context.getSharedPreferences("MyPreferencesLocation", 0);
			editor = prefs.edit();
			savedCode = prefs.getString("countrystrkey", "");
		} catch (Exception e) {
			savedCode = null;
		}
		try {			
			// Any non-empty saved code skips the request, so the network is used only until one
			// success has been stored.
			if(savedCode!=null && savedCode.length()>0){
				country_code = savedCode;
				return;
			}
			HttpPost httppost = new HttpPost(locationUrl);
			final BasicHttpParams httpParameters = new BasicHttpParams();
			// Both timeouts are 300 ms, so a slow server throws, the exception is caught, and the
			// default code remains.
			int timeoutConnection = 300;
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
			int timeoutSocket = 300;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);	
			

			BasicHttpResponse response = (BasicHttpResponse) client.execute(httppost);
			if(response.getStatusLine().getStatusCode() == 200){
				country_code = EntityUtils.toString(response.getEntity());
				editor.putString("countrystrkey", country_code);
				editor.commit();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Only the first call's context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static LocationInfo getInstance(Context context){
		if(_instance==null){
			m_Context = context;
			_instance = new LocationInfo();
		}
		return _instance;
	}
}
