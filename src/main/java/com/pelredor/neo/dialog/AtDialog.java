/*
 * Dialog for choosing users to mention. A grid lists either all followed users or a locally kept
 * "frequent" list, and clicking a user appends their "nn" nickname to a comma-separated input.
 * Both lists come from app string preferences as JSON objects holding a "focus" array. A click
 * also raises that user's "click" count in the frequent list, which is then saved sorted by clicks
 * in descending order and capped at MAX. The caller's Handler receives message 200: OK or back
 * sends arg1 1 with the trimmed text, and cancel sends arg1 2.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.pelredor.neo.R;
import com.pelredor.neo.adapter.AllFollowAdapter;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnKeyListener {
    GridView gv;
    Handler handler;
    boolean isFList;
    RadioGroup rg;
    AppContext app;
    /**
     * Backing list shared with the adapter. setFList and setAllList clear it and refill it in
     * place, then notify, so the adapter never needs to be recreated.
     */
    List<JSONObject> atArr = new ArrayList<JSONObject>();
    EditText et;
    Context ctx;
    AllFollowAdapter adapter;
    String atStr;
    private static final int MAX = 20;
    private static final String TAG = "AtDialog";

    /**
     * atStr must not be null, because setView trims it.
     */
    public AtDialog(Context ctx, Handler handler, String atStr) {
        super(ctx,R.style.Dialog2);
        setContentView(R.layout.dialog_at);

        this.handler = handler;
        this.ctx = ctx;
        this.atStr = atStr;
        app = (AppContext) ctx.getApplicationContext();
        adapter = new AllFollowAdapter(ctx, atArr);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView();
    }

    private void setView() {
        gv = (GridView) findViewById(R.id.userGrid);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        rg = (RadioGroup) findViewById(R.id.searchGroup);
        rg.setOnCheckedChangeListener(this);
        et = (EditText) findViewById(R.id.inputAt);
        et.setOnKeyListener(this);
        // The input is prefilled only when atStr is not blank.
        if (!atStr.trim().equals("")) et.setText(atStr);

        if (isFList) setFList();

        // rg.check fires onCheckedChanged when the checked button changes, which loads the follow
        // list. setAllList then loads it once more.
        rg.check(R.id.follow);
        setAllList();
    }

    private void sendMsg(boolean isSend) {
        Message msg = new Message();
        msg.what = 200;
        if (isSend) {
            msg.arg1 = 1;
            // Full-width commas are replaced with ASCII commas so every separator in the result is
            // the same character.
            msg.obj = et.getText()
                    .toString()
                    .trim()
                    .replaceAll(
                            "，",
                            ",");
            handler.sendMessage(msg);
        } else {
            msg.arg1 = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * Back delivers the text as a confirmation (arg1 1), just as OK does.
     */
    public void onBackPressed() {
        super.onBackPressed();
        sendMsg(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                sendMsg(true);
                break;
            case R.id.btn_cancel:
                sendMsg(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.frequent:
                isFList = true;
                setFList();
                break;
            case R.id.follow:
                isFList = false;
                setAllList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v(TAG, "position=" + position + " isFList=" + isFList);
        JSONObject json = adapter.getItem(position);
        try {
            String user = json.getString("nn");
            // checkIfExist returns true when the name can be added, meaning it is not yet in the
            // text.
            if (checkIfExist(user)) {
                String s = et.getText().toString();
                if (s.equals(""))
                    s = user;
                else
                    s += "," + user;
                // Long input is cut to 200 characters, which can split a name. For example, 210
                // characters keep the first 200.
                if (s.length() > 200) {
                    s = s.substring(0, 200);
                }
                et.setText(s);
                et.setSelection(s.length());

                // update frequent list here
                updateFrequentJson(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises "click" on each stored entry whose "nn" matches the clicked user, or adds the user
     * with a count of 0. It saves the list, then saves it again in sorted form.
     */
    private void updateFrequentJson(JSONObject clickJson) {
        try {
            JSONObject jsonall = new JSONObject(getLocalStringForJson());
            JSONArray jarr = jsonall.getJSONArray("focus");
            int len = jarr.length();
            boolean hasUser = false;
            for (int i = 0; i < len; i++) {
                JSONObject temp = jarr.getJSONObject(i);
                if (temp.getString("nn").equals(clickJson.getString("nn"))) {
                    hasUser = true;
                    temp.put("click", temp.getInt("click") + 1);
                }
            }
            if (!hasUser) {
                // The count is stored as the string "0". Later getInt calls convert it, since
                // org.json coerces numeric strings.
                clickJson.put("click", "0");
                // When the list is full, the new user takes the last, least-clicked slot.
                if (len >= MAX)
                    jarr.put(MAX - 1, clickJson);
                else
                    jarr.put(clickJson);
            }
            app.setSpString(R.string.key_user_my_frequent_at, jsonall.toString());
            updateSortFrequentList(jarr, jsonall);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most the first MAX entries and orders them by "click" from highest to lowest.
     * Entries with equal counts have no fixed order. The result overwrites the save made by
     * updateFrequentJson, and only the "focus" key is kept.
     */
    private void updateSortFrequentList(JSONArray jarr, JSONObject alljson) throws JSONException {
        Map<JSONObject, Integer> map = new HashMap<JSONObject, Integer>();
        int len = jarr.length();
        if (len > MAX) len = MAX;
        for (int i = 0; i < len; i++) {
            map.put(jarr.getJSONObject(i), jarr.getJSONObject(i).getInt("click"));
        }

        List<Map.Entry<JSONObject, Integer>> clickcounts = new ArrayList<Map.Entry<JSONObject, Integer>>(map.entrySet());

        Collections.sort(clickcounts, new Comparator<Map.Entry<JSONObject, Integer>>() {
            @Override
            public int compare(Map.Entry<JSONObject, Integer> object1, Map.Entry<JSONObject, Integer> object2) {

                // Returns a negative value when object1 has more clicks, so higher counts come
                // first. For example, 5 sorts before 2.
                return (object1.getValue().intValue() > object2.getValue().intValue() ? -1 : (object1.getValue().intValue() < object2.getValue().intValue() ? 1 : 0));
            }
        });

        JSONArray sortedFocus = new JSONArray();
        for (int j = 0; j < len; j++) {
            sortedFocus.put(clickcounts.get(j).getKey());
        }
        JSONObject sortedJson = new JSONObject();
        sortedJson.put("focus", sortedFocus);
        app.setSpString(R.string.key_user_my_frequent_at, sortedJson.toString());
    }

    /**
     * An empty preference yields an empty "focus" array, so a first run parses without error.
     */
    private String getLocalStringForJson() {
        String localStr = app.getSpString(R.string.key_user_my_frequent_at);
        if (localStr.equals(""))
            localStr = "{\"focus\":[]}";
        return localStr;
    }

    private void setFList() {
        atArr.clear();
        try {
            JSONObject json = new JSONObject(getLocalStringForJson());
            JSONArray jarr = json.getJSONArray("focus");
            int len = jarr.length();
            // At most MAX frequent users are shown.
            if (len > MAX) len = MAX;
            for (int i = 0; i < len; i++) {
                atArr.add(jarr.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private void setAllList() {
        atArr.clear();
        try {
            // An empty or malformed preference throws JSONException. The list then stays cleared.
            JSONObject json = new JSONObject(app.getSpString(R.string.key_user_all_my_follow));
            JSONArray jarr = json.getJSONArray("focus");
            int len = jarr.length();
            for (int i = 0; i < len; i++) {
                atArr.add(jarr.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private boolean checkIfExist(String user) {
        boolean canAdd = true;
        // This is a substring test, so a name that appears anywhere in the text, even inside a
        // longer name, counts as already chosen.
        if (et.getText().toString().contains(user)) {
            canAdd = false;
            Utils.getInstance().makeToast(R.string.feedback_already_select_user);
        }
        return canAdd;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        String text;
        // Delete removes everything from the last comma onward. For example, "a,b,c" becomes
        // "a,b", and text without a comma is cleared. Returning true consumes the key, so the
        // default one-character delete does not also run.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            text = ((EditText) v).getText().toString();
            Log.v("KeyDown!", "keyCode");
            if (text.contains(",")) {
                text = text.substring(0, text.lastIndexOf(","));
                ((EditText) v).setText(text);
                ((EditText) v).setSelection(text.length());
            } else {
                ((EditText) v).setText("");
                ((EditText) v).setSelection(0);
            }
            return true;
        }
        // Returning false lets the EditText handle other keys as well.
        return false;
    }
}
