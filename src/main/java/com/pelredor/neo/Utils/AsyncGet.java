/*
 * Fetches a JSON object over HTTP GET on a background thread and hands it to an OnWebRequest
 * callback on the UI thread. doInBackground takes the URL as params[0], sends the user token
 * header, and asks for gzip. If the device is offline, it returns a marker object with a "noweb"
 * key instead. onPostExecute sorts the outcome: a "code" key or "noweb" shows a tip and calls
 * OnError, and anything else calls OnSuccess. Any failure, including a null result, shows the
 * server error tip and calls OnError.
 */
package com.pelredor.neo.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.pelredor.neo.BaseActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelredor.neo.Utils.MLog;

public class AsyncGet extends AsyncTask<String, Void, JSONObject>{

	private Context ctx;
	private OnWebRequest onWebRequest;
	
	public AsyncGet(Context ctx, OnWebRequest owr){
		this.ctx = ctx;
		onWebRequest = owr;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		MyApp mApp = (MyApp)ctx.getApplicationContext();
		try {
			// The {"noweb":true} marker lets onPostExecute tell "offline" apart from a failed
			// request, which returns null.
			if (mApp.haveNetWork() == MyApp.NET_NO_NETWORK){
				JSONObject obj = new JSONObject();
				obj.put("noweb", true);
				return obj;
			}
			HttpGet hg = new HttpGet(params[0]);
		    hg.addHeader("Accept-Encoding", "gzip");
		    hg.addHeader("pelredor-auth-token", mApp.getStr(R.string.key_user_token));
		    DefaultHttpClient client = CustomHttpClient.getHttpClient();
			HttpResponse resp = client.execute(hg);
			// A status other than 200 skips parsing and ends at the null return below.
			if (resp.getStatusLine().getStatusCode() == 200) {
				HttpEntity entregp = resp.getEntity();
				InputStream ins = entregp.getContent();
			    String result = null;
			    Header contentencoding = entregp.getContentEncoding();
			    // The body is decompressed only when the server labels it gzip, even though gzip
			    // was requested.
			    if (contentencoding!=null && contentencoding.getValue().contains("gzip")) {
			        result = readstream(new GZIPInputStream(ins));
			    } else {
			    	result = EntityUtils.toString(entregp);
			    }
			    
				// A non-JSON body throws JSONException here and the task yields null.
				return new JSONObject(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads a gzip stream as UTF-8 text, one line at a time. Each line gets a leading newline and
	 * the final trim drops the first one, so lines "a" and "b" give "a\nb". A read error is
	 * logged, and whatever text was read so far is returned.
	 */
	private static String readstream(GZIPInputStream zipis) {
	    BufferedReader inbuff = null;
	    String line;
	    StringBuffer resultString = new StringBuffer();
	    try {
	        inbuff = new BufferedReader(new InputStreamReader(zipis, HTTP.UTF_8));
	        while ((line = inbuff.readLine()) != null) {
	            resultString.append('\n');
	            resultString.append(line);
	        }
	        zipis.close();
	    } catch (Exception e) {
	        MLog.e("readstream", e.toString());
	    }
	    return resultString.toString().trim();
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		try{
			// A null result makes this call throw, which sends control to the catch block, so null
			// reaches OnError.
			if (result.has("code")){
				((BaseActivity)ctx).Tip(result.getString("info"));
				if (onWebRequest != null ) {
					onWebRequest.OnError(result);
				}
			} else if (result.has("noweb")){
				((BaseActivity)ctx).Tip(ctx.getString(R.string.tip_no_network));
				// Unlike the "code" branch, this call and the ones below do not check onWebRequest
				// for null.
				onWebRequest.OnError(result);
			}else{
				onWebRequest.OnSuccess(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			((BaseActivity)ctx).Tip(R.string.err_server);
			onWebRequest.OnError(result);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public interface OnWebRequest{
		public void OnSuccess(JSONObject json);
		public void OnError(JSONObject json);
	}

}
