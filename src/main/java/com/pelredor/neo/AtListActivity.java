/*
 * Lets the user pick names to mention. A list shows the user's followed accounts, or nickname
 * search results while text is typed, and each picked or typed name is appended to a text view as
 * a clickable image chip. The chosen names live in atArr, which starts from the application's
 * stored array under the intent's key and is written back there in finish. Tapping a chip removes
 * the name from both the view and atArr.
 */
package com.pelredor.neo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.neo.adapter.AtListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtListActivity extends BaseSlideBackActivity implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {
	private static final String TAG = "SearchUser";
	private EditText atinput;
	private AtListAdapter mAdapter;
	private boolean isLoading;
	private ArrayList<String> atArr;
	private TextView atView;
	private String toid; // who am I
	/**
	 * Storage key for the chosen-name array. It comes from the "key" intent extra, falling back to
	 * R.string.key_tag_atlist, and serves both the load in onCreate and the save in finish.
	 */
	private int key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_atlist);

		MyApp myApp = (MyApp) getApplication();
		key = getIntent().getIntExtra("key", R.string.key_tag_atlist);
		atArr = myApp.getStrArr(key);
		ListView mListView = (ListView)findViewById(R.id.atListView);
		atView = (TextView)findViewById(R.id.atView);
		atView.setMovementMethod(LinkMovementMethod.getInstance());
		atinput = (EditText)findViewById(R.id.atinput);
		atinput.setOnEditorActionListener(this);
		atinput.addTextChangedListener(this);
		if(null == atArr) {
			atArr = new ArrayList<String>();
		} else {
			for(String nn : atArr) {
				setCharSequence(nn);
			}
		}
		mListView.setOnItemClickListener(this);
		mAdapter = new AtListAdapter(this);
		mListView.setAdapter(mAdapter);

		toid = myApp.getStr(R.string.key_user_uid);
		getChatList(null);
	}

	/**
	 * Blank or null input loads the "focus" array; any other text searches nicknames and reads the
	 * "users" array. Each reply for the current input replaces the adapter contents.
	 */
	public void getChatList(String name) {
		MyApp myApp = (MyApp) getApplication();
		boolean forfocus = true;
		if (null != name && !name.equalsIgnoreCase("")) {
			forfocus = false;
		}
		String url = myApp.getStr(R.string.key_api_tag);
		if (forfocus) {
			url += "relation/all_focus";
		} else {
			// Uri.encode escapes the nickname, so "a b" is sent as "a%20b".
			url += "search/user?nickname=" + Uri.encode(name);
		}
		if (url != null) {
			final boolean isFocus = forfocus;
			// The focus request expects an empty input, so a focus reply is applied only while the
			// box is still empty; a search for "al" is applied only if the box still reads "al".
			final String query = forfocus ? "" : name;
			myApp.getDataWithTag(TAG, url, new MyApp.ReqListenner() {
				@Override
				public void finish(JSONObject json) {
					isLoading = false;
					// Replies can arrive after the activity starts finishing or after the input
					// has changed; the adapter is left alone then.
					if ( isFinishing() || !query.equals(atinput.getText().toString()) ) {
						return;
					}
					mAdapter.clear();

					try {
						JSONArray usersArr = null;
						if(isFocus) {
							usersArr = json.getJSONArray("focus");
						} else {
							usersArr = json.getJSONArray("users"); 
						}
						// Each entry must carry an "nn" string. If one lacks it, the JSONException
						// skips the remaining entries and the notify call, and the names added so
						// far stay.
						for (int i = 0; i < usersArr.length(); i++) {
							mAdapter.add(usersArr.getJSONObject(i).getString("nn"));
						}
						mAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void error() {
					isLoading = false;
					if ( isFinishing() ) {
						return;
					}
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = mAdapter.getItem(position);
		boolean exists = false;
		// Duplicates are matched ignoring case, so "Ann" is not added when "ann" is already
		// chosen.
		for(String txt : atArr){
			if(name.equalsIgnoreCase(txt)){
				exists = true;
				break;
			}
		}
        	if(exists){return;}
        	atArr.add(name);
    		setCharSequence(name);
    		// Clearing the input fires afterTextChanged with empty text, which reloads the
    		// followed-accounts list.
    		atinput.setText("");
	}

	private void setCharSequence(String text) {
        	Bitmap bitmap = getViewBitmap(text);
        	ImageSpan imageSpan = new ImageSpan(AtListActivity.this, bitmap,
        			ImageSpan.ALIGN_BOTTOM | ImageSpan.ALIGN_BASELINE);
        	SpannableString spannable = new SpannableString(text);
        	AtSpan atsp = new AtSpan(text);
        	// Both spans cover the whole name, so it draws as the bitmap and a tap anywhere on it
        	// reaches AtSpan.
        	spannable.setSpan(imageSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	spannable.setSpan(atsp, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		atView.append(spannable);
		// Each chip is followed by one comma, which AtSpan.onClick removes along with the chip.
		atView.append(",");
	}
    @SuppressWarnings("deprecation")
	private Bitmap getViewBitmap(String txt) {
        	TextView tv = new TextView(this);
        	tv.setText(txt);
    	tv.setTextSize(16);
    	tv.setPadding(8, 8, 8, 8);
    	tv.setGravity(Gravity.CENTER);
    	tv.setBackgroundResource(R.drawable.bg_at);
        	// An UNSPECIFIED spec lets the view take its natural text-plus-padding size; layout
        	// then gives it that width and height, which the bitmap size depends on.
        	int ms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        	tv.measure(ms, ms);
        	tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
    	Bitmap bitmap = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	canvas.translate(-tv.getScrollX(), -tv.getScrollY());
    	tv.draw(canvas);
    	tv.setDrawingCacheEnabled(true);
    	Bitmap cacheBmp = tv.getDrawingCache();
    	// The cache is copied before destroyDrawingCache so the returned bitmap does not depend on
    	// the released cache.
    	Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
    	tv.destroyDrawingCache();
    	return viewBmp;
    }

	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL covers the Enter key, so both it and the Done action add the typed text as a
		// chip; unlike onItemClick, the input is not cleared.
		if (EditorInfo.IME_ACTION_DONE == actionId
				|| actionId == EditorInfo.IME_NULL) {
	        	String txt = v.getText().toString();
	        	boolean exists = false;
	        	for(String name : atArr){
	        		if(name.equalsIgnoreCase(txt)){
	        			exists = true;
	        			break;
	        		}
	        	}
	        	// A duplicate or empty name returns false, so the editor's default handling still runs.
	        	if(exists || txt.length() == 0){return false;}
	        	atArr.add(txt);
        		setCharSequence(txt);
			return true;
		}
		return false;
	}

	@Override
	public void finish() {
		// Saving before super.finish stores the current list on every exit path, including the
		// action bar's home button, and the result is always RESULT_OK.
		MyApp myApp = (MyApp) getApplicationContext();
		myApp.setStrArr(key, atArr);
		setResult(RESULT_OK);
		super.finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit, including a programmatic setText, sends a new request; getChatList drops
		// replies for earlier text.
		getChatList(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AtListActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AtListActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Clickable name chip; tapping it removes the name from the list.
	 */
    public class AtSpan extends ClickableSpan {
    	String words;
    	public AtSpan(String words) {
    		this.words = words;
    	}

    	@Override
    	public void onClick(View widget) {
    		Spannable sp = (Spannable) atView.getText();
            AtSpan[] apArr = sp.getSpans(0, sp.length(), AtSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(sp);
            for(AtSpan ap : apArr) {
            	// Every chip whose name matches ignoring case is removed, and all matching entries
            	// leave atArr; the copy in tmp lets atArr change while it is scanned.
            	if (ap.words.equalsIgnoreCase(this.words)) {
            		ArrayList<String> tmp = new ArrayList<String>(atArr);
                        for(String n : tmp){ //remove all matched name
                        	if(n.equalsIgnoreCase(words)){
        	            		atArr.remove(n);
                        	}
                        }
    					// The +1 also removes the trailing comma: in "ann,bob," the bob span
    					// covers 4 to 7, so characters 4 to 8 are deleted, leaving "ann,".
    					style.delete(sp.getSpanStart(ap), sp.getSpanEnd(ap) + 1);
            	}
            }
            atView.setText(style);
    	}

    }

}
