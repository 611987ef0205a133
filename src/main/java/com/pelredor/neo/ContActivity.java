/*
 * Shows one piece of content with its tag list, or only a web page when the screen is opened from
 * a link or from a plain url extra. onCreate routes the launch: tag links go to TagActivity, VIEW
 * text with an extractable link goes there too, bare text is loaded into the ContDetailView
 * header, and a cid starts loadData for the content and loadCmsData for the tag list below it.
 * loadData fills url, title, hasFav and hasoutline, then rebuilds the options menu so the fav,
 * link and outline items match them. The isLoading flag is shared by loadData, loadCmsData and
 * postFav.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.adapter.CmsAdapter;
import com.pelredor.neo.adapter.TagAdapter;
import com.pelredor.neo.model.Cont;
import com.pelredor.neo.model.Tag;
import com.pelredor.neo.utils.AsyncCrawl;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.SmartBarUtils;
import com.pelredor.neo.view.ContDetailView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelredor.neo.activity.OutLineActivity;
import com.pelredor.neo.activity.ConversationActivity;

public class ContActivity extends BaseSlideBackActivity implements SwipeRefreshLayout.OnRefreshListener {

	private ListView mListView;
	/**
	 * url is the page opened by the link action and reloaded on refresh; it comes from the extras
	 * or from loaded content. cid stays null for a page-only view, which hides fav and more and
	 * changes what refresh does.
	 */
	private String url, cid, title, searchword;
	private ContDetailView cView;
	/**
	 * hasFav and hasoutline are read only in onCreateOptionsMenu, so every change to them must be
	 * followed by supportInvalidateOptionsMenu to show.
	 */
	private boolean isLoading, hasFav, hasoutline;
	private SwipeRefreshLayout swipelayout;
	
	/**
	 * TAG also labels the network requests sent from this screen.
	 */
	private String TAG = "ContActivity";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		translucent = true;
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		
		// Tag page links (web or app scheme) carry a 24-character tag id and open TagActivity
		String data = it.getDataString();
		// Only a prefix at index 0 counts. Example: the app-scheme prefix is 14 characters, so the
		// id is substring(14, 38); the www http prefix is 27, giving substring(27, 51). The link
		// must carry at least 24 characters after the prefix or substring throws.
		if(data != null) {
			int urlv1len = "http://www.pelredor.com/tag/".length();
			int urlv2len = "http://pelredor.com/tag/".length();
			int appurllen = "pelredor://tag/".length();
			int rev1idx = data.indexOf("http://www.pelredor.com/tag/");
			int rev2idx = data.indexOf("http://pelredor.com/tag/");
			int revtestapp = data.indexOf("pelredor://tag/");
			int cidlen = 24;
			String cid = null;
						
			if(rev1idx == 0 || rev2idx == 0)
				cid = data.substring(rev1idx == 0 ? urlv1len : urlv2len, rev1idx == 0 ? urlv1len + cidlen : urlv2len + cidlen);
			else if (revtestapp == 0)
				cid = data.substring(appurllen, appurllen + cidlen);
			if(cid != null) {
				Intent tagIntent = new Intent();
				tagIntent.setClass(ContActivity.this, ConversationActivity.class);
				Bundle b = new Bundle();
				b.putString("tid", cid);
				tagIntent.putExtras(b);
				startActivity(tagIntent);
				finish();
				return;
			}
		}
		
		
		ActionBar ab = getSupportActionBar();
		// With a SmartBar the action bar is hidden and p_cont is used; otherwise the action bar is
		// shown and p_cont_mz is used.
		if (SmartBarUtils.hasSmartBar()) {
			setTheme(R.style.NoActionBar);
			ab.hide();
			setContentView(R.layout.p_cont);
		} else {
			ab.show();
			setContentView(R.layout.p_cont_mz);
		}
		setTitle(R.string.nav_cont);

		mListView = (ListView) findViewById(R.id.list);
		cView = new ContDetailView(this);
		// Because the detail view is a list header, the list wraps its adapter in a
		// HeaderViewListAdapter; loadCmsData unwraps it to reach the TagAdapter.
		mListView.addHeaderView(cView);
		mListView.setAdapter(new TagAdapter(this));

		swipelayout = (SwipeRefreshLayout) findViewById(R.id.srl);
		swipelayout.setColorScheme(R.color.tagreen, R.color.white, R.color.rsnColor, R.color.tagreen41);
		swipelayout.setOnRefreshListener(this);

		Bundle b = it.getExtras();
		String action = it.getAction();
		// A VIEW intent carries text that may hold a link: if one can be extracted the screen
		// hands off and closes, otherwise the raw text is loaded as a url and the extras are never
		// read.
		if (Intent.ACTION_VIEW.equals(action)) {
			String url = it.getDataString();
			if (url != null) {
				MLog.e("", "url=" + url);
				if (extractAndCraw(url)) {
					this.finish();
					return;
				} else {
					cView.setUrl(url);
					return;
				}
			}
		}
		// Without VIEW data the extras are required: either cid, or title and url for a page-only
		// view. A "search" word is passed to Cont or setUrl and shown in a tip with the word put
		// in place of x.
		cid = b.getString("cid");
		if (b.containsKey("search")) {
			searchword = b.getString("search");
			Tip(getString(R.string.tip_related_cont_with).replace("x", searchword));
		}

		if (cid == null) {
			title = b.getString("title");
			url = b.getString("url");
			cView.setUrl(url, searchword);
		} else {
			loadData();
			loadCmsData(false);
		}
	}

	/** Extract link in the text and crawl if valid. **/
	private boolean extractAndCraw(String url) {
		boolean found = false;
		String currentUrl = AsyncCrawl.extractUrl(url, this);
		if (currentUrl.equals("")) {
			found = false;
		} else {
			Bundle b = new Bundle();
			b.putString("url", currentUrl);
			Intent intent = new Intent(this, WebToTagActivity.class);
			intent.putExtras(b);
			startActivity(intent);
			this.finish();
			found = true;
		}
		return found;
	}

	/**
	 * 获取评论列表接口的Url
	 */
	private String getUrl(boolean forNext) {
		// Builds the tag list request from the key_api_tag base as base + "comment/clist?cid=" +
		// cid; with forNext the adapter's last id is appended as lastId so the next page is
		// fetched.
		MyApp myApp = (MyApp) getApplication();
		String result;
		if (forNext) {
			CmsAdapter adapter = (CmsAdapter) mListView.getAdapter();
			result = myApp.getStr(R.string.key_api_tag) + "comment/clist?cid=" + cid + "&lastId="
					+ adapter.getLastId();
		} else
			result = myApp.getStr(R.string.key_api_tag) + "comment/clist?cid=" + cid;
		return result;
	}

	/** Load Cont data from Network **/
	public void loadData() {
		// Skipped while isLoading is set. A response with a "code" field is an error whose "info"
		// text is shown; otherwise its "content" object becomes a Cont.
		if (!isLoading) {
			isLoading = true;
			final MyApp myApp = (MyApp) getApplicationContext();
			String url = myApp.getStr(R.string.key_api_tag) + "content/display?cid=" + cid;
			myApp.getDataWithTag(TAG, url, new MyApp.ReqListenner() {
				@Override
				public void finish(JSONObject response) {
					isLoading = false;
					if (!isFinishing()) {
						try {
							if (response.has("code")) {
								String errmsg = response.getString("info");
								myApp.Tip(errmsg);
							} else {
								Cont cont = new Cont(response.getJSONObject("content"), searchword);
								// The outline is offered only when the content's text, with HTML
								// markup removed, is over 500 characters; 501 visible characters
								// enable it, 500 do not.
								if (android.text.Html.fromHtml(cont.getCont()).length() > 500)
									hasoutline = true;
								// Keeps the content's own link so the link action and refresh use
								// it.
								ContActivity.this.url = cont.getUrl();
								title = cont.getTitle();
								hasFav = cont.isIsfav();
								cView.setData(cont);
								isLoading = false;
								// Rebuilds the menu so the heart and outline items match the
								// loaded content.
								supportInvalidateOptionsMenu();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void error() {
					isLoading = false;
					if (isFinishing()) {
						return;
					}
				}
			});
		}
	}

	/** Load comments from Network **/
	public void loadCmsData(final boolean forNext) {
		// Unlike loadData this never checks isLoading; it only sets it.
		isLoading = true;
		final MyApp myApp = (MyApp) getApplicationContext();
		String url = getUrl(forNext);
		myApp.getDataWithTag(TAG, url, new MyApp.ReqListenner() {
			@Override
			public void finish(JSONObject response) {
				isLoading = false;
				if (isFinishing())
					return;
				swipelayout.setRefreshing(false);
				try {
					HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) mListView.getAdapter();
					TagAdapter adapter = (TagAdapter) listAdapter.getWrappedAdapter();
					// A first-page load replaces the list contents, a next-page load appends to
					// them.
					if (!forNext)
						adapter.clear();
					JSONArray arr = response.getJSONArray("tags");
					String imgapi = myApp.getStr(R.string.key_api_img);
					
					for (int i = 0; i < arr.length(); i++) {
						JSONObject tag = (JSONObject) arr.get(i);
						Tag pelredor = new Tag(tag, imgapi);
						adapter.addItem(pelredor);
					}
					// An empty next page shows the end-of-list tip.
					if (arr.length() > 0)
						adapter.notifyDataSetChanged();
					else if (forNext)
						myApp.Tip(R.string.tip_end);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error() {
				isLoading = false;
				if (isFinishing())
					return;
			}
		});
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it;
		switch (item.getItemId()) {
		// The outline screen receives the cid and the detail view's fulltext.
		case R.id.action_outline:
			startActivity(new Intent(this, OutLineActivity.class).putExtra(
					"cid", cid).putExtra("fulltext", cView.fulltext));
			break;
		case R.id.action_tag:
			Intent tagNowIntent = new Intent();
			tagNowIntent.setClass(ContActivity.this, TagNowActivity.class);
			tagNowIntent.putExtra("frcont", true);
			Bundle b = new Bundle();
			// The cid is passed on only when known; title and fulltext are sent in both cases.
			if(this.cid != null) {
				b.putString("cid", cid);
				b.putString("title", title);
				b.putString("cont", cView.fulltext);
			}
			else
			{
				b.putString("title", title);
				b.putString("cont", cView.fulltext);
			}
			tagNowIntent.putExtras(b);
			startActivity(tagNowIntent);
			break;
		case R.id.action_fav:
			postFav();
			break;
		case R.id.action_share:
			share();
			break;
		case R.id.action_link:
			// The link action does nothing until url is known.
			if (url != null) {
				it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(it);
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cont, menu);
		// IconDrawable draws each icon from a string resource, at size 20 in txtColor where those
		// are given.
		int color = getResources().getColor(R.color.txtColor);

		MenuItem menuItem = menu.findItem(R.id.action_fav);
		MenuItem moreItem = menu.findItem(R.id.action_more);
		moreItem.setIcon(new IconDrawable(this, getString(R.string.icon_more)));

		MenuItem share = menu.findItem(R.id.action_share);
		share.setIcon(new IconDrawable(this, R.string.icon_share, 20, color));

		MenuItem link = menu.findItem(R.id.action_link);
		link.setIcon(new IconDrawable(this, R.string.icon_link, 20, color));

		MenuItem tagitem = menu.findItem(R.id.action_tag);
		tagitem.setIcon(new IconDrawable(this, getString(R.string.icon_addtag)));

		// The filled or empty heart follows hasFav, and a favourited item also gets the
		// already-favourited title.
		menuItem.setIcon(new IconDrawable(this, hasFav ? R.string.icon_heart : R.string.icon_heart2, 20, color));
		if (hasFav)
			menuItem.setTitle(R.string.action_hasfav);
			
		MenuItem outline = menu.findItem(R.id.action_outline);
		outline.setIcon(new IconDrawable(this, R.string.icon_outline, 20, color));
		if(outline != null && hasoutline)
			outline.setVisible(true);
		
		// A page-only view has no content id, so the favourite and more actions are hidden.
		if (cid == null) {
			menuItem.setVisible(false);
			moreItem.setVisible(false);
		}
		
		return true;
	}

	/**
	 * Sends the opposite of the current state, so a favourited item is unfavourited. hasFav flips
	 * only after the server answers, and the menu is then rebuilt to match.
	 */
	private void postFav() {
		if (!isLoading) {
			isLoading = true;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("cid", cid);
			map.put("isFav", hasFav ? "false" : "true");
			final MyApp myApp = (MyApp) getApplicationContext();
			myApp.Tip(R.string.tip_operating);
			myApp.postData(myApp.getStr(R.string.key_api_tag) + "fav/content", map, new MyApp.ReqListenner() {
				@Override
				public void finish(JSONObject response) {
					isLoading = false;
					hasFav = !hasFav;
					myApp.Tip(hasFav ? R.string.tip_fav_success : R.string.tip_unfav_success);
					supportInvalidateOptionsMenu();
					// The stored key_user_favcont count goes up by one on a successful
					// favourite and down by one on a successful unfavourite.
					int tmp = myApp.getInt(R.string.key_user_favcont);
					myApp.setInt(R.string.key_user_favcont, tmp + (hasFav ? 1 : -1));
					if (isFinishing())
						return;
				}

				@Override
				public void error() {
					isLoading = false;
					myApp.Tip(hasFav ? R.string.tip_unfav_failed : R.string.tip_fav_failed);
					if (isFinishing())
						return;
					supportInvalidateOptionsMenu();
				}
			});
		}
	}

	/**
	 * Only content with a cid is shared. Every app accepting plain text gets its own intent pinned
	 * to its package, except those whose package or activity name contains "bluetooth".
	 */
	private void share() {
		if (cid != null) {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("text/plain");
			PackageManager pm = getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(it, 0);
			if (!resInfo.isEmpty()) {
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				for (ResolveInfo info : resInfo) {
					Intent targeted = new Intent(Intent.ACTION_SEND);
					targeted.setType("text/plain");
					ActivityInfo activityInfo = info.activityInfo;
					if (activityInfo.packageName.contains("bluetooth")
							|| activityInfo.name.contains("bluetooth"))
						continue;
					// That package receives only the text rendered from HTML; every other app gets
					// the text plus a share line with the content's cid, or only that line when
					// fulltext is null.
					if (activityInfo.packageName.contains("pelredor.whatson.easymindmap")) {
						targeted.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(cView.fulltext));
					} else {
						String tmp = cView.fulltext;
						if(tmp == null)
							tmp = "\n分享自Taguage http://www.pelredor.com/cont/" + cid;
						else
							tmp = Html.fromHtml(cView.fulltext) + "\n分享自Taguage http://www.pelredor.com/cont/" + cid;
						
						targeted.putExtra(Intent.EXTRA_TEXT, tmp);
					}
					targeted.setPackage(activityInfo.packageName);
					targetedShareIntents.add(targeted);
				}
				// The first targeted intent becomes the chooser's main target and the rest are
				// added as initial intents, so the chooser lists just the filtered apps.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
						getString(R.string.tip_share));
				if (chooserIntent != null) {
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							targetedShareIntents.toArray(new Parcelable[] {}));
					startActivity(chooserIntent);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// These analytics calls pair with onPageEnd and onPause in onPause under the same page
		// name.
		MobclickAgent.onPageStart("ContActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ContActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		// Without a url the tag list is reloaded from its first page; with one, the detail view
		// reloads that page.
		if (url == null)
			loadCmsData(false);
		else
			cView.setUrl(url);
	}
}
