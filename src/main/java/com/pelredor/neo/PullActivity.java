/*
 * Shows a word cloud above three swipeable lists of tags or content for the current search words.
 * The intent picks the mode: free-text words, the user's own cloud, or another user's cloud. URLs
 * built from `words`, `type`, `quid`, `cdtm` and the per-list page counters go out through
 * MyApp.getDataWithTag. Cloud results feed ForceDirectedView and are pushed onto the paired
 * `wordsList`/`backList` stacks, which callBack pops to step back through earlier clouds. List
 * results go to the TagFragment whose type equals the list index plus 5, and each new search or
 * cloud tap clears all three fragments and reloads only the visible one.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import com.pelredor.neo.fragment.TagFragment;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.ForceDirectedView;
import com.pelredor.neo.view.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click and editor listener for its own views, as the data-load listener for the
 * three list fragments and as the node-click listener for the cloud.
 */
public class PullActivity extends BaseActivity implements View.OnClickListener,
		TextView.OnEditorActionListener, TagFragment.DataLoadListener, ForceDirectedView.OnNodeClick {
	/**
	 * Request tag for cloud fetches; list fetches use this plus the list index, so the three lists
	 * and the cloud are tagged apart.
	 */
	private static final String TAG = "PullTags";
	private static final String TAG2 = "PullWords";

	/**
	 * Mode values stored in `type`; any search typed on this screen switches `type` to
	 * TYPE_FROM_WORDS.
	 */
	public static final int TYPE_FROM_WORDS = 0;
	public static final int TYPE_FROM_MYCLOUD = 1;
	public static final int TYPE_FROM_USERCLOUD = 2;

	private FragmentManager fm;
	private ViewPager vp;
	private String words;
	private EditText ed;
	private TextView btnsearch;
	private int type;
	private String tid;
	private String quid;
	private boolean cloudinit;
	private int mgtop;
	private ForceDirectedView cloud;
	private TextView titleView;
	private IconDrawable icon;
	/**
	 * One-shot exclusion list from the intent, sent with the first cloud request and then set to
	 * null.
	 */
	private String removelist;
	private TextView loadingView;
	private Animation anim;
	/**
	 * Passed through as the cdtm parameter on requests whenever it is non-null.
	 */
	private String cdtm;
	/**
	 * Becomes true once the first list response in words mode has filled the cloud, so later list
	 * responses never redraw it.
	 */
	private boolean initTags;
	/**
	 * Paired stacks: entry i of wordsList is the word whose cloud tags are entry i of backList.
	 * Both are always pushed together, which callBack relies on when it pops them.
	 */
	private ArrayList<String> wordsList = new ArrayList<String>();
	private ArrayList<JSONArray> backList;
	/**
	 * True after drilling into a cloud node; its negation is passed to cloud.setData.
	 */
	private boolean hasBack;
	/**
	 * Blocks a second cloud request while one is in flight.
	 */
	private boolean isLoadingWords;
	private TextView[] textView = new TextView[3];

	/**
	 * Next page number per list index 0..2; reset to 0 on refresh and incremented after each
	 * successful response.
	 */
	private int[] page = new int[3];
	private boolean[] isloading = new boolean[3];

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle saveInstance) {
		// Keeps the keyboard hidden when the screen opens, even though the layout contains a
		// search field.
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(saveInstance);
		Bundle b = getIntent().getExtras();
		// A web-search intent supplies only a "query" string; every other launch reads type, words
		// and list from the extras, which are also read below for tid, uid and cdtm.
		if(Intent.ACTION_WEB_SEARCH.equals(getIntent().getAction())){
			words = getIntent().getStringExtra("query");
			type = TYPE_FROM_WORDS;
		}else{
			type = b.getInt("type");
			words = b.getString("words");
			removelist = b.getString("list");
		}
		backList = new ArrayList<JSONArray>();
		// Whitespace-only words count as none, so getUrl and getCloudUrl return null and no
		// request is sent.
		if(words != null && words.trim().equalsIgnoreCase(""))
			words = null;
		tid = b.getString("tid");
		quid = b.getString("uid");
		cdtm = b.getString("cdtm");
		setContentView(R.layout.p_pull);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_pull);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		MyApp app = (MyApp) getApplicationContext();
		ed = (EditText) findViewById(R.id.search);
		btnsearch = (TextView) findViewById(R.id.btn_search);
		btnsearch.setOnClickListener(this);
		btnsearch.setTypeface(app.getTypeface());
		titleView = (TextView) findViewById(R.id.pull_title);
		titleView.setCompoundDrawablePadding(0);
		titleView.setOnClickListener(this);
		icon = new IconDrawable(this, R.string.icon_arrowup, 12,
				getResources().getColor(R.color.tagreen));
		titleView.setCompoundDrawables(null, null, null, icon);
		cloud = (ForceDirectedView) findViewById(R.id.cloudview);
		cloud.setOnNodeClickListener(this);
		mgtop = actionBar.getHeight();
		ed.clearFocus();
		if (words != null)
			setTitleTxt(words);
		loadingView = (TextView) findViewById(R.id.loading);
		loadingView.setTypeface(app.getTypeface());
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		ed.setOnEditorActionListener(this);
		// The cloud modes hide the search box. Words mode keeps it and makes the title text
		// transparent, leaving only the arrow drawable visible.
		if (type == TYPE_FROM_MYCLOUD || type == TYPE_FROM_USERCLOUD) {
			ed.setVisibility(View.GONE);
			btnsearch.setVisibility(View.GONE);
		} else {
			titleView.setTextColor(Color.TRANSPARENT);
		}
		titleView.setVisibility(View.VISIBLE);
		textView[0] = (TextView) findViewById(R.id.rtag);
		textView[1] = (TextView) findViewById(R.id.mytag);
		textView[2] = (TextView) findViewById(R.id.rcon);
		textView[0].setOnClickListener(this);
		textView[1].setOnClickListener(this);
		textView[2].setOnClickListener(this);
		if(type == TYPE_FROM_USERCLOUD)
			textView[1].setText(R.string.histag);
		vp = (ViewPager) findViewById(R.id.threelist);
		fm = getSupportFragmentManager();
		// Keeping all three pages alive means fm.getFragments can find every TagFragment when
		// responses are routed to them.
		vp.setOffscreenPageLimit(3);
		vp.setAdapter(new PullAdapter(fm, this));
		// The same listener is attached to both the pager and the indicator, so tab colours and
		// lazy loading follow either one.
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int p) {
			}

			@Override
			public void onPageScrolled(int p, float prog, int pix) {
			}

			@Override
			public void onPageSelected(int p) {
				for (int j = 0; j < 3; j++) {
					if (p == j) {
						textView[j].setTextColor(getResources().getColor(
								R.color.tagreen));
					} else {
						textView[j].setTextColor(getResources().getColor(
								R.color.textColor));
					}
				}
				// page positions map to fragment types 5..7
				if (p < 4)
					p = p + 5;
				// Converts the page position to a fragment type, e.g. page 2 gives type 7. Only
				// that fragment loads, and only if it has not loaded yet.
				final int tp = p;
				List<Fragment> list = fm.getFragments();
				if (list != null) {
					for (Fragment f : list) {
						if (f instanceof TagFragment) {
							TagFragment tf = (TagFragment) f;
							if (tf.type > 4 && tf.type < 8) {
								if (tp == tf.type && !tf.loaded)
									tf.loadData(false);
							}
						}
					}
				}
			}
		};
		vp.setOnPageChangeListener(listener);
		// Opens on the middle list, index 1.
		vp.setCurrentItem(1);
		UnderlinePageIndicator pi = 
				(UnderlinePageIndicator) findViewById(R.id.pageindicator);
		pi.setViewPager(vp);
		pi.setOnPageChangeListener(listener);
		vp.setVisibility(View.VISIBLE);
		cloud.setVisibility(View.VISIBLE);
		// The cloud modes fetch the cloud directly. Words mode shows the spinner and waits for the
		// list response that carries a "cloud" field.
		if (type == TYPE_FROM_MYCLOUD || type == TYPE_FROM_USERCLOUD){
			getWords();
		}
		else if (words != null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setAnimation(anim);
		}
		// Loads the first page of the middle list; with null words getUrl returns null and nothing
		// is requested.
		getTags(1, false);
		RelativeLayout wordLayout = (RelativeLayout) findViewById(R.id.wordlayout);
		// On API 19 and later, the word layout's minimum height grows by the status bar height,
		// which is looked up by resource name and stays 0 if it is not found.
		if(Build.VERSION.SDK_INT >= 19){
			int result = 0;
			int resourceId = super.getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (resourceId > 0) {
				result = super.getResources().getDimensionPixelSize(
						resourceId);
			}
			wordLayout.setMinimumHeight(wordLayout.getMinimumHeight()+result);
		}else{
			wordLayout.setMinimumHeight(0);
		}
	}

	/**
	 * Clears the title and appends the span that Util.getSpan builds from the words.
	 */
	private void setTitleTxt(String words) {
		titleView.setText("");
		titleView.append(Util.getSpan(words, this));
	}

	/**
	 * Fragments pass their own type (5..7); getTags maps that back to a list index.
	 */
	@Override
	public void beginloadMore(int type) {
		getTags(type,true);
	}

	@Override
	public void beginRefresh(int type) {
		getTags(type,false);
	}

	/**
	 * Builds the list URL for index p, or returns null when words is null or empty. A refresh
	 * resets that list to page 0 first. In words mode func is 2, 1 and 3 for indexes 0, 1 and 2.
	 * In both cloud modes func is 2, 1 and 2, and index 2 asks for type=content rather than tag.
	 * Example: words "a b", p 2, refresh gives search?words=a%20b&func=3&page=0.
	 */
	private String getUrl(int p, boolean forMore) {
		String url = null;
		if (words == null || words.equalsIgnoreCase(""))
			return url;
		if(!forMore)
			page[p] = 0;
		StringBuilder sb = new StringBuilder();
		MyApp myApp = (MyApp) getApplicationContext();
		switch (type) {
		case TYPE_FROM_WORDS:
			sb.append(myApp.getStr(R.string.key_api_cloud))
				.append("search?")
				.append("words=")
				.append(Uri.encode(words))
				.append("&")
				.append("func=")
				.append(p == 0 ? 2 : (p==1?1:3))
				.append("&")
				.append("page=")
				.append(page[p]);
			url = sb.toString();
			break;
		case TYPE_FROM_MYCLOUD:
			sb.append(myApp.getStr(R.string.key_api_cloud))
			.append("cloud/pull?")
			.append("word=")
			.append(Uri.encode(words))
			.append("&")
			.append("func=")
			.append(p == 0 ? 2 : (p==1?1:2))
			.append("&")
			.append("type=")
			.append(p==2?"content":"tag")
			.append("&")
			.append("page=")
			.append(page[p]);
			if(cdtm != null)
				sb.append("&cdtm=").append(cdtm);
			url = sb.toString();
			break;
		case TYPE_FROM_USERCLOUD:
			sb.append(myApp.getStr(R.string.key_api_cloud))
			.append("cloud/pull?")
			.append("quid=")
			.append(quid)
			.append("&")
			.append("word=")
			.append(Uri.encode(words))
			.append("&")
			.append("func=")
			.append(p == 0 ? 2 :(p==1?1:2) )
			.append("&")
			.append("type=")
			.append(p==2?"content":"tag")
			.append("&")
			.append("page=")
			.append(page[p]);
			if(cdtm != null)
				sb.append("&cdtm=").append(cdtm);
			url = sb.toString();
			break;
		}
		return url;
	}

	/**
	 * Builds the URL for the next cloud. Another user's cloud uses pub_next with quid; every other
	 * mode, words mode included, uses my_next with the app's own uid. The list parameter carries
	 * the one-shot removelist if present, otherwise the words already shown.
	 */
	private String getCloudUrl() throws JSONException {
		String url = null;
		if (words == null || words.equalsIgnoreCase(""))
			return url;
		StringBuilder sb = new StringBuilder();
		MyApp myApp = (MyApp) getApplicationContext();
		switch (type) {
		case TYPE_FROM_USERCLOUD:
			sb.append(myApp.getStr(R.string.key_api_cloud))
			.append("cloud/pub_next?")
			.append("quid=")
			.append(quid)
			.append("&")
			.append("word=")
			.append(Uri.encode(words));
			if(removelist != null){
				sb.append("&")
				.append("list=");
				sb.append(Uri.encode(removelist));
				removelist = null;
				url = sb.toString();
			}else{
				// Walks the stored clouds oldest first, each from its last tag to its first,
				// joining "word" values with commas; backList [[a,b]] gives "b,a,". Once the
				// running count c passes 30, the walk stops after that word without a
				// comma. A tag lacking "word" throws JSONException.
				if(backList.size() > 0){
					sb.append("&")
					.append("list=");
					String tmp = "";
					int c = 0;
					walk: for(JSONArray arr:backList){
						for (int i = arr.length()-1;i > -1;i--) {
							tmp += arr.getJSONObject(i).getString("word");
							if(++c > 30)
								break walk;
							tmp += ",";
						}
					}
					sb.append(Uri.encode(tmp));
				}
				url = sb.toString();
			}
			break;
		default:
			sb.append(myApp.getStr(R.string.key_api_cloud))
			.append("cloud/my_next?")
			.append("uid=")
			.append( myApp.getStr(R.string.key_user_uid))
			.append("&")
			.append("word=")
			.append(Uri.encode(words));
			if(cdtm != null)
				sb.append("&cdtm=").append(cdtm);
			if(removelist != null){
				sb.append("&")
				.append("list=");
				sb.append(Uri.encode(removelist));
				removelist = null;
				url = sb.toString();
			}else{
				if(backList.size() > 0){
					sb.append("&")
					.append("list=");
					String tmp = "";
					int c = 0;
					walk: for(JSONArray arr:backList){
						for (int i = arr.length()-1;i > -1;i--) {
							tmp += arr.getJSONObject(i).getString("word");
							if(++c > 30)
								break walk;
							tmp += ",";
						}
					}
					sb.append(Uri.encode(tmp));
				}
				url = sb.toString();
			}
			break;
		}
		return url;
	}

	/**
	 * Draws the text into a bitmap and lays one image span over the whole text, so the edit field
	 * shows it as a single chip aligned to the bottom.
	 */
	private SpannableString getBottomSpan(String text) {
		Bitmap bitmap = Util.getViewBitmap(text, this);
		ImageSpan localImageSpan = new ImageSpan(this, bitmap, 0);
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(localImageSpan, 0, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Fetches the next cloud for the current words. When no URL can be built it clears the busy
	 * flag and returns; otherwise it clears the cloud view before the request is sent.
	 */
	private void getWords() {
		if(isLoadingWords)
			return;
		isLoadingWords = true;
		MyApp myApp = (MyApp) getApplication();
		String url = null;
		try {
			url = getCloudUrl();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(url == null){
			isLoadingWords = false;
			return;
		}else{
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setAnimation(anim);
			cloud.clearView();
		}
		final String reqWords = words;
		myApp.getDataWithTag(TAG, url, new MyApp.ReqListenner() {
			@Override
			public void finish(JSONObject json) {
				isLoadingWords = false;
				if (!reqWords.equals(words)) {
					loadingView.clearAnimation();
					loadingView.setVisibility(View.GONE);
					getWords();
					return;
				}
				try {
					// On success the result is pushed onto the stacks even when "tags" is missing,
					// using an empty array, so the two stacks stay the same length.
					cloud.setData(json, 3, words, !hasBack);
					if (json.has("tags") && !json.isNull("tags")) {
						JSONArray arr = json.getJSONArray("tags");
						backList.add(arr);
						wordsList.add(words);
					} else {
						backList.add(new JSONArray());
						wordsList.add(words);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadingView.clearAnimation();
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void error() {
				isLoadingWords = false;
				loadingView.setVisibility(View.GONE);
				loadingView.clearAnimation();
				if (!reqWords.equals(words)) {
					getWords();
					return;
				}
				// An error shows the cloud's -2 state and pushes nothing.
				cloud.setData(null, -2);
			}
		});
	}

	/**
	 * Accepts either a list index 0..2 or a fragment type 5..7; for example 6 becomes index 1.
	 */
	public void getTags(int pos, boolean forNext) {
		int p;
		if(pos > 4)
			p = pos-5;
		else
			p = pos;
		MyApp myApp = (MyApp) getApplication();
		String url = getUrl(p, forNext);
		if(url == null)
			return;
		final int pageIndex = p;
		myApp.getDataWithTag(TAG+p, url, new MyApp.ReqListenner() {
			@Override
			public void finish(JSONObject json) {
				// Responses that arrive after the activity starts finishing are dropped.
				if (!isFinishing()) {
					if (!initTags)
						setTitleTxt(words);
					page[pageIndex]++;
					// Only in words mode, and only once: the list response carries the first
					// cloud. It is wrapped as {"tags": [...]} to match the shape of a cloud
					// response and pushed onto the stacks.
					if (json.has("cloud")
							&& type != TYPE_FROM_MYCLOUD
							&& type != TYPE_FROM_USERCLOUD
							&& !initTags
							) {
						loadingView.setVisibility(View.GONE);
						loadingView.clearAnimation();
						initTags = true;
						try {
							JSONArray cloudArr = json.getJSONArray("cloud");
							JSONObject d = new JSONObject();
							d.put("tags", cloudArr);
							cloud.setData(d, 3 ,words, !hasBack);
							backList.add(cloudArr);
							wordsList.add(words);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The response goes only to the fragment whose type is the list index plus 5.
					List<Fragment> list = fm.getFragments();
					if (list != null) {
						for (Fragment f : list) {
							if (f instanceof TagFragment) {
								TagFragment tf = (TagFragment) f;
								if (tf.type > 4 && tf.type < 8) {
									if (pageIndex+5 == tf.type) {
										tf.finish(json);
									}
								}
							}
						}
					}
				}
			}

			@Override
			public void error() {
				// Errors are routed the same way, to the fragment matching this list index.
				List<Fragment> list = fm.getFragments();
				if (list != null) {
					for (Fragment f : list) {
						if (f instanceof TagFragment) {
							TagFragment tf = (TagFragment) f;
							if (tf.type > 4 && tf.type < 8) {
								if (pageIndex+5 == tf.type) {
									tf.error();
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Backs the pager with three TagFragments of types 5, 6 and 7, each given this activity as its
	 * load listener.
	 */
	public class PullAdapter extends FragmentPagerAdapter {
		private final int[] fId = { 5, 6, 7 };
		private TagFragment.DataLoadListener listener;

		public PullAdapter(FragmentManager fm, TagFragment.DataLoadListener listener) {
			super(fm);
			// Removes any TagFragments already held by the manager, so the ones created by getItem
			// are the ones that receive routed data.
			List<Fragment> list = fm.getFragments();
			if (list != null) {
				FragmentTransaction ft = fm.beginTransaction();
				for (Fragment f : list) {
					if (f instanceof TagFragment)
						ft.remove(f);
				}
				ft.commit();
			}
			this.listener = listener;
		}

		@Override
		public int getCount() {
			return fId.length;
		}

		@Override
		public Fragment getItem(int position) {
			TagFragment f = new TagFragment();
			Bundle b = new Bundle();
			b.putInt("type", fId[position]);
			f.setArguments(b);
			f.setListener(listener);
			return f;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every page be rebuilt when the adapter reports a change.
			return POSITION_NONE;
		}
	}

	/**
	 * Done, Search and unspecified actions start a new word search: switch to words mode, fetch
	 * the cloud, show the words as chips and reset the lists. Returns true so the action is
	 * consumed.
	 */
	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_ACTION_SEARCH ||
				actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			String tmp = tv.getText().toString();
			words = tmp;
			type = TYPE_FROM_WORDS;
			getWords();
			setTitleTxt(words);
			// Turns full-width commas into ASCII commas before splitting, so "a，b" gives the chips
			// a and b.
			String[] tmpa = words.replace("，",",").split(",");
			ed.setText("");
			for (String t : tmpa) {
				ed.append(getBottomSpan(t));
			}
			List<Fragment> list = fm.getFragments();
			if (list != null) {
				for (Fragment f : list) {
					if (f instanceof TagFragment) {
						TagFragment tf = (TagFragment) f;
						if (tf.type > 4 && tf.type < 8) {
							tf.clearData();
							tf.loaded = false;
							// The current page index plus 5 is the visible fragment's type; the
							// other fragments reload lazily when their page is selected.
							if (tf.type == vp.getCurrentItem() + 5)
								tf.loadData(false);
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Home goes back; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// Same flow as onEditorAction, but the input is trimmed and empty input is ignored.
			String tmp = ed.getText().toString().trim();
			if (!tmp.equalsIgnoreCase("")) {
				words = tmp;
				type = TYPE_FROM_WORDS;
				getWords();
				setTitleTxt(words);
				String[] tmpa = words.replace("，",",").split(",");
				ed.setText("");
				for (String t : tmpa) {
					ed.append(getBottomSpan(t));
				}
				List<Fragment> list = fm.getFragments();
				if (list != null) {
					for (Fragment f : list) {
						if (f instanceof TagFragment) {
							TagFragment tf = (TagFragment) f;
							if (tf.type > 4 && tf.type < 8) {
								tf.clearData();
								tf.loaded = false;
								if (tf.type == vp.getCurrentItem() + 5)
									tf.loadData(false);
							}
						}
					}
				}
				ed.clearFocus();
			}
			break;
		// The title toggles the cloud. Hiding it slides it up, makes the action bar green with an
		// up button and flips the arrow down. Showing it reverses each step.
		case R.id.pull_title:
			if (cloud.getVisibility() == View.VISIBLE) {
				getSupportActionBar().setBackgroundDrawable(
						new ColorDrawable(getResources().getColor(
								R.color.tagreen)));
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				icon.setText(getString(R.string.icon_arrowdown));
				icon.color(Color.WHITE);
				cloud.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.out_to_top));
				cloud.setVisibility(View.GONE);
			} else {
				getSupportActionBar().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				icon.setText(getString(R.string.icon_arrowup));
				icon.color(getResources().getColor(R.color.tagreen));
				cloud.setVisibility(View.VISIBLE);
				cloud.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.in_fr_top));
			}
			break;
		// The three tab labels select pages 0, 1 and 2.
		case R.id.rtag:
			vp.setCurrentItem(0, true);
			break;
		case R.id.mytag:
			vp.setCurrentItem(1, true);
			break;
		case R.id.rcon:
			vp.setCurrentItem(2, true);
			break;
		}
	}

	/**
	 * Any id other than 0, -1 and -2 drills into the tapped word: hasBack is set, the next cloud
	 * is fetched and pushed, and the lists reload. The other ids step back.
	 */
	@Override
	public void callBack(String word,int id) {
		if(id != 0 && id != -1 && id != -2){
			words = word;
			hasBack = true;
			getWords();
			setTitleTxt(word);
			List<Fragment> list = fm.getFragments();
			if (list != null) {
				for (Fragment f : list) {
					if (f instanceof TagFragment) {
						TagFragment tf = (TagFragment) f;
						if (tf.type > 4 && tf.type < 8) {
							tf.clearData();
							tf.loaded = false;
							if (tf.type == vp.getCurrentItem() + 5)
								tf.loadData(false);
						}
					}
				}
			}
		}else{
			final int s = wordsList.size();
			final int bs = backList.size();
			// Stepping back needs at least two entries on both stacks; otherwise hasBack is
			// cleared and nothing changes.
			if (s < 2 || bs < 2) {
				hasBack = false;
				return;
			} else {
				if(s > 0 && bs > 0 && id != -2){
					// For 0 and -1 the top pair is popped and the new top is shown. With stacks
					// [A,B,C] this shows B's word and B's tags. For -2 nothing is popped: the
					// title takes the top word and the cloud takes the entry below the top.
					wordsList.remove(s - 1);
					backList.remove(bs - 1);
				}
				if(id == -2)
					words = wordsList.get(s-1);
				else
					words = wordsList.get(s - 2);
				JSONObject d = new JSONObject();
				try {
					JSONArray cloudArr = backList.get(bs - 2);
					d.put("tags", cloudArr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setTitleTxt(words);
				// hasBack stays true only while more than one word remains to go back to.
				hasBack = wordsList.size()>1;
				cloud.setData(d, 3 ,words, !hasBack);
				List<Fragment> list = fm.getFragments();
				if (list != null) {
					for (Fragment f : list) {
						if (f instanceof TagFragment) {
							TagFragment tf = (TagFragment) f;
							if (tf.type > 4 && tf.type < 8) {
								tf.clearData();
								tf.loaded = false;
								if (tf.type == vp.getCurrentItem() + 5)
									tf.loadData(false);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Analytics page timing starts here and ends in onPause.
		MobclickAgent.onPageStart("PullActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd( "PullActivity" );
		MobclickAgent.onPause(this);
	}
}
