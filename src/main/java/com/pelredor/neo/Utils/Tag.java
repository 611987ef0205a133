package com.pelredor.neo.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Requests on tags of the older API (through Web) and the face codes in tag text.
 */
public class Tag {

	/** What RequestTagCallBack, DelCallBack and ForwardCallBack share, for relay. */
	interface ReplyCallBack {
		void callBack(JSONObject json);

		void callBackOnFail();
	}

	public interface RequestTagCallBack extends ReplyCallBack {
		/** The reply, holding the page of tags under "tags". */
		public void callBack(JSONObject json);

		public void callBackOnFail();
	}

	public interface DelCallBack extends ReplyCallBack {
		public void callBack(JSONObject json);

		public void callBackOnFail();
	}

	public interface ForwardCallBack extends ReplyCallBack {
		/** The reply, holding the forward's "time". */
		public void callBack(JSONObject json);

		public void callBackOnFail();
	}

	public interface FavCallBack {
		public void callBack(JSONObject json);

		public void onFail();
	}

	/**
	 * A page of tags: the signed-in user's, or those of the user "quid" names; "lastId" asks for
	 * the page after that tag.
	 */
	public static void requestTagList(RequestParams p, final RequestTagCallBack callBack) {
		Web.executeGet(Web.getBaseUrl() + "tag/list", p, relay(callBack));
	}

	/** Deletes the tag "tid" names. */
	public static void delTag(RequestParams p, final DelCallBack callBack) {
		Web.executePost(Web.getBaseUrl() + "tag/del", p, relay(callBack));
	}

	/**
	 * Favours the tag "tid" names, or takes the favour back ("isFav" "true" or "false"); isFav is
	 * whether it was a favourite before, so the user's count of favourites goes down or up.
	 */
	public static void favTag(RequestParams p, final boolean isFav, final FavCallBack callBack) {
		Web.executePost(Web.getBaseUrl() + "fav/tag", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				Utils.getInstance().updateFavNum(!isFav);
				callBack.callBack(json);
			}

			@Override
			public void onFail(String info) {
				callBack.onFail();
			}
		});
	}

	/** Forwards the tag "tid" names, with the new "tags" or the "words" (and "at") sent. */
	public static void forwardTag(RequestParams p, final ForwardCallBack callBack) {
		Web.executePost(Web.getBaseUrl() + "tag/forward", p, relay(callBack));
	}

	/** A Web callback that hands the reply, or the failure, on to callBack. */
	private static Web.CallBack relay(final ReplyCallBack callBack) {
		return new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				callBack.callBack(json);
			}

			@Override
			public void onFail(String info) {
				callBack.callBackOnFail();
			}
		};
	}

	/**
	 * s with each face code of Face.expressions ("[微笑m]") made an image: for a WebView
	 * (forWebView) an img of class "face" on the bundled drawable, otherwise an img whose source
	 * is the code itself, for Html.fromHtml with Face.imgGetter.
	 */
	public static String convertFace(String s, boolean forWebView) {
		if (s == null)
			return null;
		for (int i = 0; i < Face.faces.length; i++) {
			if (!s.contains(Face.expressions[i]))
				continue;
			String img = forWebView
					? "<img class=\"face\" src=\"file:///android_res/drawable/" + Face.files[i] + ".png\"/>"
					: "<img src=\"" + Face.expressions[i] + "\"/>";
			s = s.replace(Face.expressions[i], img);
		}
		return s;
	}
}
