/*
 * Posts a JSON string to a fixed URL on a background thread and reports the parsed JSON reply
 * through OnWebRequest. The URL comes from the constructor and the body from params[0]. The body
 * is sent as UTF-8 application/json with the user token header. Each run creates its own
 * DefaultHttpClient and shuts down its connection manager in the finally block. onPostExecute
 * handles a "code" key and failures the way AsyncGet does, but offline only shows a tip.
 */
package com.pelredor.neo.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.pelredor.neo.BaseActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncPost extends AsyncTask<String, Void, JSONObject>{

	/**
	 * Request and response objects are kept as fields and are filled in during doInBackground.
	 */
	HttpPost httpPost = null;
	HttpClient client = null;
	StringEntity entity = null;
	HttpResponse resp = null;
	HttpEntity respEntity = null;
	
	Context ctx;
	String url = null;
	
	OnWebRequest onWebRequest;
	
	public AsyncPost(String u, Context c, OnWebRequest owr) {
		ctx = c;
		url = u;
		onWebRequest = owr;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			// Without a URL the task returns null, which onPostExecute handles as a server error.
			if (url == null) return null;
			MyApp mApp = (MyApp)ctx.getApplicationContext();
			// The offline check comes before the client is created, so the finally block then has
			// nothing to shut down.
			if (mApp.haveNetWork() == MyApp.NET_NO_NETWORK) {
				JSONObject obj = new JSONObject();
				obj.put("noweb", true);
				return obj;
			}
			client = new DefaultHttpClient();
			httpPost = new HttpPost(url);
			httpPost.addHeader("pelredor-auth-token", mApp.getStr(R.string.key_user_token));
			entity = new StringEntity(params[0], HTTP.UTF_8);
			entity.setContentEncoding(HTTP.UTF_8);
			entity.setContentType("application/json");
			httpPost.setEntity(entity);
			resp = client.execute(httpPost);
			// Only a 200 reply is parsed; any other status ends at the null return.
			if (resp.getStatusLine().getStatusCode() == 200) {
				respEntity = resp.getEntity();
				return new JSONObject(EntityUtils.toString(respEntity, HTTP.UTF_8));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This runs on every path after a client was built, including parse failures, so its
			// connections are released.
			if (client != null) client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		try{
			if (result.has("code")){
				((BaseActivity)ctx).Tip(result.getString("info"));
				if (onWebRequest != null ) {
					onWebRequest.OnError(result);
				}
			} else if (result.has("noweb")){
				((BaseActivity)ctx).Tip(ctx.getString(R.string.tip_no_network));
			}else{
				onWebRequest.OnSuccess(result);
			}
		} catch (Exception e) {
			// A null result or missing "info" lands here, and the error tip is shown before
			// OnError receives the result.
			e.printStackTrace();
			((BaseActivity)ctx).Tip(R.string.err_server);
			onWebRequest.OnError(result);
		}
	}
	
	public interface OnWebRequest{
		public void OnSuccess(JSONObject json);
		public void OnError(JSONObject json);
	}

}
