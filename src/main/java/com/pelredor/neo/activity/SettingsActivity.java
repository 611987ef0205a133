/*
 * Builds the account settings screen as a list of icon rows, one per entry of the settings menu
 * array, each with a key, an icon and a summary taken from values stored through the app context.
 * Tapping a row does one of three things: it flips a stored setting at once (clear images on quit,
 * clear the local password), it starts an update check, or it opens a dialog. Each dialog reports
 * back through its own Handler. A message whose arg1 equals OK goes to a change method, which
 * checks the input, posts to the server where needed, and on success updates the stored value and
 * the row summary. The callbacks find rows by position 0 to 2, so the row order must match the
 * keys, icons and summaries arrays.
 */
package com.pelredor.neo.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.dialog.ChangePWDialog;
import com.pelredor.neo.dialog.ConfirmDialog;
import com.pelredor.neo.dialog.EditDialog;
import com.pelredor.neo.preference.IconPreference;
import com.pelredor.neo.utils.AutoUpdate;
import com.pelredor.neo.utils.FileOperate;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements
		View.OnClickListener, Preference.OnPreferenceClickListener {
	public static final String TAG = "SettingsActivity";
	private PreferenceManager pm;
	private PreferenceScreen mainPS;
	/**
	 * keys, iconId and summaries are parallel to R.array.settings_menu: index i holds the key,
	 * icon and summary for row i. setView walks the menu's length, so the menu can have at most
	 * eight entries.
	 */
	private int keys[] = { R.string.key_menu_nick, R.string.key_menu_sex,
			R.string.key_menu_mobile, R.string.key_menu_clear,
			R.string.key_menu_update, R.string.key_menu_change_pw,
			R.string.key_menu_local_pass, R.string.key_menu_msg_setting };

	private int iconId[] = { R.drawable.icon_nick, R.drawable.icon_sex,
			R.drawable.icon_mobile, R.drawable.icon_clear_img_cache,
			R.drawable.icon_update, R.drawable.icon_reset_pass,
			R.drawable.icon_local_pass, R.drawable.icon_msg_setting };
	/**
	 * Filled by setSummaries before setView reads it. Index 3 is set only when the cached image
	 * total is non-empty, so it can stay null.
	 */
	private String[] summaries = new String[8];
	/**
	 * Set in onPreferenceClick when the row is tapped. changeLocalPw relies on fakeCheckBoxPfPass
	 * being set this way before DIALOG_LOCAL_PW opens.
	 */
	private Preference fakeCbClear;
	private Preference fakeCheckBoxPfPass;
	AppContext app;
	/**
	 * Dialog ids are passed to showDialog and onCreateDialog. getHandler also captures them to
	 * pick the change method.
	 */
	private static final int DIALOG_NICK = 1000;
	private static final int DIALOG_SEX = 1001;
	private static final int DIALOG_MOBILE = 1002;
	private static final int DIALOG_CLEAR = 1003;
	private static final int DIALOG_PW = 1004;
	private static final int DIALOG_LOCAL_PW = 1005;
	private static final int DIALOG_MSG = 1006;
	/**
	 * The value the dialogs put in Message.arg1 when the user confirms; getHandler ignores
	 * messages without it.
	 */
	public static final int OK = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app must be assigned before setSummaries, which reads stored values through it.
		app = (AppContext) getApplicationContext();
		// The order matters: summaries must be filled before setView copies them into rows, and
		// setHeadView sets the content view before setView attaches the preference screen.
		setSummaries();
		setHeadView();
		setView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setSummaries() {
		summaries[0] = app.getSpString(R.string.key_user_nick);
		String sexStr = app.getSpString(R.string.key_user_sex);
		// Stored sex codes are "0", "1" and "-1". Any other text leaves summaries[1] null.
		if (sexStr.equals("0")) {
			summaries[1] = getString(R.string.info_ms);
		} else if (sexStr.equals("1")) {
			summaries[1] = getString(R.string.info_mr);
		} else if (sexStr.equals("-1")) {
			summaries[1] = getString(R.string.info_secret);
		}
		// A stored phone holding the literal text "null" is shown as unknown.
		if (app.getSpString(R.string.key_user_phone).equals("null")) {
			summaries[2] = getString(R.string.info_unknown);
		} else {
			summaries[2] = app.getSpString(R.string.key_user_phone);
		}
		// Rows 4 to 7 show no summary.
		summaries[4] = "";
		summaries[5] = "";
		summaries[6] = "";
		summaries[7] = "";
		updateCacheFileInfo();
	}

	private void updateCacheFileInfo() {
		String raw = getString(R.string.info_hv_img_files);
		String sum = FileOperate.getSumOfImgFiles();
		if (!sum.equals("")) {
			// Splices the total into the template after its sixth character. For example, a
			// ten-character template and "12" give template[0..6) + "12" + template[6..10). The
			// template must be at least six characters long.
			summaries[3] = raw.substring(0, 6) + sum
					+ raw.substring(6, raw.length());
		}
	}

	private void setHeadView() {
		// Only the back button and title of the bar stay visible; the other bar views are hidden.
		setContentView(R.layout.page_setting);
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.page_title_settings));
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.bar_title_sub).setVisibility(View.GONE);
	}

	private void setView() {
		pm = getPreferenceManager();
		mainPS = pm.createPreferenceScreen(this);
		String menu[] = getResources().getStringArray(R.array.settings_menu);
		int len = menu.length;
		for (int i = 0; i < len; i++) {
			IconPreference iconpref = new IconPreference(this, iconId[i]);
			iconpref.setKey(getString(keys[i]));
			iconpref.setTitle(menu[i]);
			iconpref.setSummary(summaries[i]);
			// Rows 3 and 6 show an on/off checkbox image instead of the arrow. Row 3 follows the
			// stored clear-on-quit flag; row 6 is on whenever a non-empty local password is
			// stored.
			if (i == 3) {
				if (!app.getSpBoolean(R.string.key_user_clear_img_when_quit))
					iconpref
							.setWidgetLayoutResource(R.layout.pref_fake_checkbox_off);
				else
					iconpref
							.setWidgetLayoutResource(R.layout.pref_fake_checkbox_on);
			} else if (i == 6) {
				if (app.getSpString(R.string.key_user_local_pass).equals(""))
					iconpref
							.setWidgetLayoutResource(R.layout.pref_fake_checkbox_off);
				else
					iconpref
							.setWidgetLayoutResource(R.layout.pref_fake_checkbox_on);
			} else
				iconpref.setWidgetLayoutResource(R.layout.pref_next);
			// Every row shares onPreferenceClick, which tells them apart by key.
			iconpref.setOnPreferenceClickListener(this);
			mainPS.addPreference(iconpref);
		}
		setPreferenceScreen(mainPS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	/**
	 * showDialog calls this once per id, and the dialog is kept until removeDialog. removeDialog
	 * therefore forces a fresh dialog with current values next time, while dismissDialog keeps the
	 * instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PW:
			dialog = new ChangePWDialog(this, getHandler(DIALOG_PW));
			break;
		case DIALOG_LOCAL_PW:
			dialog = new EditDialog(this, R.string.hint_fill_local_pass,
					1, getHandler(DIALOG_LOCAL_PW),
					SettingsActivity.OK);
			break;
		case DIALOG_NICK:
			dialog = new EditDialog(this, R.string.hint_fill_nick,
					1, getHandler(DIALOG_NICK), OK);
			break;
		case DIALOG_SEX:
			// The stored sex code becomes the initial radio choice: 0, 1 and -1 select the first,
			// second and third button.
			int g = Integer
					.parseInt(app.getSpString(R.string.key_user_sex));
			String[] menu = getResources().getStringArray(R.array.radio_sex);
			dialog = new RadioDialog(this, R.string.info_sex,
					getHandler(DIALOG_SEX), OK, g, menu);
			break;
		case DIALOG_MOBILE:
			dialog = new EditDialog(this, R.string.hint_change_mobile,
					InputType.TYPE_CLASS_PHONE, getHandler(DIALOG_MOBILE), OK);
			break;
		case DIALOG_CLEAR:
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View paramView) {
				}
			};
			dialog = new ConfirmDialog(this, R.string.info_clear_imgs, listener);
			break;
		case DIALOG_MSG:
			// The notification method is stored as an int and uses the same 0/1/-1 codes as the
			// sex dialog.
			int m = app.getSpInt(R.string.key_user_notification_method);
			MLog.v(TAG, "DIALOG_MSG M=" + m);
			dialog = new RadioDialog(this, R.string.info_msg_notification_method, getHandler(DIALOG_MSG), OK, m, getResources().getStringArray(R.array.radio_msg));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Each dialog gets its own Handler that captures id. A confirmed message goes to the matching
	 * change method; anything else is dropped.
	 */
	private Handler getHandler(final int id) {
		@SuppressLint("HandlerLeak")
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.arg1 == OK) {
					switch (id) {
					case DIALOG_NICK:
						changeNick(msg);
						break;
					case DIALOG_SEX:
						changeSex(msg);
						break;
					case DIALOG_MOBILE:
						changeMobile(msg);
						break;
					case DIALOG_PW:
						changePw(msg);
						break;
					case DIALOG_LOCAL_PW:
						changeLocalPw(msg);
						break;
					case DIALOG_MSG:
						changeMsgNotification(msg);
						break;
					}
				}
			}
		};
		return h;
	}

	/**
	 * Reads the text straight from the EditText in msg.obj. Empty text only turns the checkbox off
	 * and stores nothing; other text is stored and turns it on. removeDialog makes the next open
	 * start with a new dialog.
	 */
	private void changeLocalPw(Message msg) {
		removeDialog(DIALOG_LOCAL_PW);
		EditText et = (EditText) msg.obj;
		String newPw = et.getText().toString();
		if (newPw.equals("")) {
			switchCheckBox(false, fakeCheckBoxPfPass);
		} else {
			switchCheckBox(true, fakeCheckBoxPfPass);
			app.setSpString(R.string.key_user_local_pass, newPw);
			Utils.getInstance().makeToast(
					R.string.feedback_succeed_set_local_pass);
		}
	}

	/**
	 * The nickname arrives in the "cont" bundle entry. If it is invalid, the error is shown on the
	 * EditText and the dialog stays open. If it is valid, the dialog closes and the change is
	 * posted. Only the success callback updates row 0, the stored nick and the new-nick flag.
	 */
	private void changeNick(Message msg) {
		Bundle b = msg.getData();
		final String newStr = b.getString("cont");
		if (!Str.validateNickName(newStr)) {
			EditText et = (EditText) msg.obj;
			et.setError(getString(R.string.feedback_invalid_nick));
		} else {
			MLog.v(TAG, "change nickname=" + b.getString("cont"));
			dismissDialog(DIALOG_NICK);
			RequestParams p = new RequestParams();
			p.put("nickname", newStr);
			Web.executePost(Web.getBaseUrl() + "account/modify", p,
					new Web.CallBack() {
						public void setData(JSONObject result,
								AsyncHttpClient client) {
							Utils.getInstance().makeToast(
									R.string.feedback_success_modify_nickname);
							mainPS.getPreference(0).setSummary(newStr);
							app.setSpString(R.string.key_user_nick, newStr);
							app.setSpBoolean(R.string.key_has_new_nick, true);
						}

						public void onFail(String errInfo) {
						}
					});

		}
	}

	/**
	 * arg2 carries the RadioDialog choice (0, 1 or -1) and is posted as text. On success the code
	 * is stored as a string and shown in row 1 in words.
	 */
	private void changeSex(final Message msg) {
		MLog.v(TAG, "change gender=" + msg.arg2);
		final int genderCode = Integer.valueOf(msg.arg2);
		dismissDialog(DIALOG_SEX);
		RequestParams p = new RequestParams();
		p.put("sex", msg.arg2 + "");
		Web.executePost(Web.getBaseUrl() + "account/modify", p, new Web.CallBack() {
			public void setData(JSONObject result, AsyncHttpClient client) {
				Utils.getInstance()
						.makeToast(R.string.feedback_success_modify_sex);
				String sexStr = "";
				if (genderCode == 0)
					sexStr = getString(R.string.info_ms);
				else if (genderCode == 1)
					sexStr = getString(R.string.info_mr);
				else if (genderCode == -1)
					sexStr = getString(R.string.info_secret);
				MLog.v(TAG, "sexStr=" + sexStr + " gender=" + genderCode);
				mainPS.getPreference(1).setSummary(sexStr);
				app.setSpString(R.string.key_user_sex, genderCode + "");
			}

			public void onFail(String errInfo) {
			}
		});
	}
	/**
	 * The notification choice is only stored locally; nothing is sent to the server.
	 */
	private void changeMsgNotification(Message msg) {
		int result = Integer.valueOf(msg.arg2);
		MLog.v(TAG, "DIALOG_MSG arg2=" + result);
		app.setSpInt(R.string.key_user_notification_method, result);
		removeDialog(DIALOG_MSG);
	}
	/**
	 * Both passwords are sent as MD5 hashes, and on success the new hash is stored under the
	 * current password key. Dialog 0 is shown for the duration of the request and removed in both
	 * callbacks.
	 */
	private void changePw(Message msg) {
		Bundle b = msg.getData();
		final String str_ori = b.getString("old");
		final String str_new = b.getString("new");
		RequestParams p = new RequestParams();
		p.put("oldpw", Str.makeMD5(str_ori));
		p.put("newpw", Str.makeMD5(str_new));
		showDialog(0);
		Web.executePost(Web.getBaseUrl() + "account/change_pw", p,
				new Web.CallBack() {
					public void setData(JSONObject result, AsyncHttpClient client) {
						Utils.getInstance().makeToast(
								R.string.feedback_succeed_change_pw);
						app.setSpString(R.string.key_current_pw,
								Str.makeMD5(str_new));
						removeDialog(0);
					}

					public void onFail(String errInfo) {
						removeDialog(0);
					}
				});
	}

	/**
	 * Follows the same path as changeNick: invalid input marks the EditText and keeps the dialog
	 * open. Only a successful post updates row 2 and the stored phone.
	 */
	private void changeMobile(Message msg) {
		final String newStr = msg.getData().getString("cont").toString();
		if (!Str.validateMobile(newStr)) {
			EditText et = (EditText) msg.obj;
			et.setError(getString(R.string.feedback_wrong_mobile_format));
		} else {
			MLog.v(TAG, "change mobile=" + newStr);
			dismissDialog(DIALOG_MOBILE);
			RequestParams p = new RequestParams();
			p.put("mobile", newStr);
			Web.executePost(Web.getBaseUrl() + "account/modify", p,
					new Web.CallBack() {
						public void setData(JSONObject result,
								AsyncHttpClient client) {
							Utils.getInstance().makeToast(
									R.string.feedback_success_modify_mobile);
							mainPS.getPreference(2).setSummary(newStr);
							app.setSpString(R.string.key_user_phone, newStr);
						}

						public void onFail(String errInfo) {
						}
					});
		}
	}

	/**
	 * Tapping the clear row inverts the stored flag and redraws its checkbox right away. Tapping
	 * the local password row opens the dialog when no password is stored, and otherwise clears the
	 * password and turns the box off. Tapping the update row resets the manual update flag before
	 * asking for a new version check.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(getString(R.string.key_menu_nick)))
			showDialog(DIALOG_NICK);
		else if (key.equals(getString(R.string.key_menu_sex)))
			showDialog(DIALOG_SEX);
		else if (key.equals(getString(R.string.key_menu_mobile)))
			showDialog(DIALOG_MOBILE);
		else if (key.equals(getString(R.string.key_menu_clear))) {
			fakeCbClear = preference;
			boolean flag;
			// The stored flag is inverted, so a stored true becomes false and the checkbox turns
			// off.
			if (app.getSpBoolean(R.string.key_user_clear_img_when_quit))
				flag = false;
			else
				flag = true;
			app.setSpBoolean(R.string.key_user_clear_img_when_quit, flag);
			switchCheckBox(flag, fakeCbClear);
		} else if (key.equals(getString(R.string.key_menu_change_pw))) {
			showDialog(DIALOG_PW);
		} else if (key.equals(getString(R.string.key_menu_update))) {
			app.setSpBoolean(R.string.key_manual_update, false);
			AutoUpdate.checkNewVer(true, this);
		} else if (key.equals(getString(R.string.key_menu_msg_setting))) {
			showDialog(DIALOG_MSG);
		}  else if (key.equals(getString(R.string.key_menu_local_pass))) {
			fakeCheckBoxPfPass = preference;
			if (app.getSpString(R.string.key_user_local_pass).equals(""))
				showDialog(DIALOG_LOCAL_PW);
			else {
				app.setSpString(R.string.key_user_local_pass, "");
				switchCheckBox(false, fakeCheckBoxPfPass);
			}
		}
		return false;
	}

	/**
	 * The row is removed and added back after its widget layout changes, so the list redraws it
	 * with the new checkbox image.
	 */
	private void switchCheckBox(boolean status, Preference fakeCheckBoxPf) {
		if (status) {
			fakeCheckBoxPf
					.setWidgetLayoutResource(R.layout.pref_fake_checkbox_on);
			mainPS.removePreference(fakeCheckBoxPf);
			mainPS.addPreference(fakeCheckBoxPf);
		} else {
			fakeCheckBoxPf
					.setWidgetLayoutResource(R.layout.pref_fake_checkbox_off);
			mainPS.removePreference(fakeCheckBoxPf);
			mainPS.addPreference(fakeCheckBoxPf);
		}
	}

	/**
	 * A three-choice radio dialog. result holds the current choice as 0, 1 or -1 for the first,
	 * second and third button, and onCheckedChanged keeps it updated. OK sends arg1 = OK and arg2
	 * = result; cancel closes the dialog without a message. menus needs at least three entries.
	 */
	class RadioDialog extends Dialog implements RadioGroup.OnCheckedChangeListener {
		private int strId;
		private Handler handler;
		/**
		 * Holds the confirm value given by the caller, which is placed in arg1.
		 */
		private int OK;
		private Context ctx;

		private RadioGroup rg;
		private int result;
		private String[] menus;
		private int inputType;

		public RadioDialog(Context context, int strId, Handler handler, int OK,
				int result, String[] menus) {
			super(context, R.style.Dialog);
			this.strId = strId;
			this.handler = handler;
			this.OK = OK;
			this.ctx = context;
			this.result = result;
			this.menus = menus;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The dialog is 80% of Constant.SCREEN_WIDTH wide; for example, 1080 gives 864.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) (Constant.SCREEN_WIDTH * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
			View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_radio_3, null);
			setContentView(view, lp);
			TextView tv = (TextView) findViewById(R.id.info);
			if (tv != null) {
				tv.setText(strId);
			}
			RadioButton tv1 = (RadioButton) findViewById(R.id.first);
			RadioButton tv2 = (RadioButton) findViewById(R.id.second);
			RadioButton tv3 = (RadioButton) findViewById(R.id.third);
			tv1.setText(menus[0]);
			tv2.setText(menus[1]);
			tv3.setText(menus[2]);
			rg = (RadioGroup) findViewById(R.id.rGroup);
			rg.setOnCheckedChangeListener(this);
			// Any other starting value leaves no button checked, and result keeps that value until
			// the user picks one.
			switch (result) {
			case 0:
				rg.check(R.id.first);
				break;
			case 1:
				rg.check(R.id.second);
				break;
			case -1:
				rg.check(R.id.third);
				break;
			}

			findViewById(R.id.btn_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancel();
						}
					});
			findViewById(R.id.btn_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog does not close itself here. The receiving change method
							// dismisses or removes it.
							Message m = new Message();
							m.arg1 = OK;
							m.arg2 = result;
							handler.sendMessage(m);
						}
					});
			// Touching outside does not cancel the dialog, and it sits at the top of the screen.
			setCanceledOnTouchOutside(false);
			getWindow().setGravity(Gravity.TOP);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only changes from rGroup update result; an unknown checked id leaves it unchanged.
			switch (group.getId()) {
			case R.id.rGroup:
				if (checkedId == R.id.first) {
					this.result = 0;
				} else if (checkedId == R.id.second) {
					this.result = 1;
				} else if (checkedId == R.id.third) {
					this.result = -1;
				}
				break;
			}
		}
	}
}
