/*
 * Runs sign-up as two on-screen steps, plus a contract page opened in a browser. Step 1 validates
 * nickname, email and password and requires the agreement flag; submitBasicData posts them, and
 * its success callback stores uid, token and email, builds the user record for Utils and shows
 * step 2. In step 2 a picked avatar is resized and uploaded at once, and gender and mobile are
 * chosen. submitExtraData then posts these with location and device and moves on to TagsActivity.
 * Field checks run on focus changes, and whether step 2 is showing survives recreation through the
 * saved state.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.Geo;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.utils.Photo;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements
		View.OnFocusChangeListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Page numbers for switchPages; STEP3 is not a layout page but opens the contract in a
	 * browser.
	 */
	final int STEP1 = 1;
	final int STEP2 = 2;
	final int STEP3 = 3;

	private static final String TAG = "RegisterActivity";
	/**
	 * Request code matched in onActivityResult for the picker intent started from the avatar
	 * click.
	 */
	final int GET_IMAGE_VIA_ALBUM = 1001;
	final String AVATAR_FILE_NAME = "avatar.jpg";

	EditText nick, email, mobile, pw;
	/**
	 * Kept after the upload attempt so the reupload dialog can send the same picture again.
	 */
	Bitmap tempPic;
	/**
	 * Built only in the basic-data success callback and handed to Utils.setUserData.
	 */
	JSONObject parseObj;
	/**
	 * Starts true, so registration is allowed until the user taps disagree.
	 */
	boolean isAgree = true;
	ImageView agreeIndicator;
	int gender = -1;// -1 means secret, 0 girl, 1 boy

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_register);
		setView();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only step 2 is restored; otherwise the step 1 page that onCreate already showed stays.
		if (savedInstanceState.getBoolean("onStep2"))
			switchPages(STEP2);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("onStep2",
				findViewById(R.id.step2).getVisibility() == View.VISIBLE);
	}

	private void setView() {
		email = (EditText) findViewById(R.id.email);
		nick = (EditText) findViewById(R.id.nick);
		pw = (EditText) findViewById(R.id.pw);
		mobile = (EditText) findViewById(R.id.moblie);
		email.setOnFocusChangeListener(this);
		nick.setOnFocusChangeListener(this);
		pw.setOnFocusChangeListener(this);
		mobile.setOnFocusChangeListener(this);

		// Each tag records whether its field has had a focus change yet; onFocusChange skips
		// validation the first time, so an untouched form shows no errors.
		email.setTag(false);
		nick.setTag(false);
		pw.setTag(false);
		mobile.setTag(false);

		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		findViewById(R.id.avatar).setOnClickListener(this);
		findViewById(R.id.agree_contract).setOnClickListener(this);
		findViewById(R.id.btn_agree).setOnClickListener(this);
		findViewById(R.id.btn_disagree).setOnClickListener(this);
		RadioGroup rg = (RadioGroup) findViewById(R.id.sexGroup);
		rg.setOnCheckedChangeListener(this);

		switchPages(STEP1);
	}

	// check if email is correct or not, showing an error if not
	private boolean checkEmail() {
		boolean b = false;
		String input = email.getText().toString().trim();
		Drawable d = getResources().getDrawable(R.drawable.icon_error);
		// setError with a drawable needs bounds already set, hence the fixed 26 by 26 pixel box.
		d.setBounds(0, 0, 26, 26);

		if (Str.validateEmail(input))
			b = true;
		else
			email.setError(getString(R.string.feedback_wrong_email_format), d);

		return b;
	}

	// check if password is correct or not, showing an error if not
	private boolean checkPw() {
		boolean b = false;
		// Checked untrimmed, matching the untrimmed value that organizeBasicData hashes.
		String input = pw.getText().toString();
		Drawable d = getResources().getDrawable(R.drawable.icon_error);
		d.setBounds(0, 0, 26, 26);

		if (Str.validatePw(input))
			b = true;
		else
			pw.setError(getString(R.string.feedback_wrong_pw_format), d);

		return b;
	}

	// check if nick is correct or not, showing an error if not
	private boolean checkNick() {
		boolean b = false;
		String input = nick.getText().toString().trim();
		Drawable d = getResources().getDrawable(R.drawable.icon_error);
		d.setBounds(0, 0, 26, 26);

		if (Str.validateNickName(input))
			b = true;
		else
			nick.setError(getString(R.string.feedback_wrong_nick_format), d);

		return b;
	}

	// whether user agree the contract, and input is correct or not
	private boolean isStep1Correct() {
		boolean b = false;
		// Reruns the three validators without setting field errors; a declined contract or any bad
		// field stores a message id in strId before showDialog(1) and returns false, so no request
		// is sent.
		if (!isAgree) {
			strId = R.string.info_can_not_register;
			showDialog(1);
		} else {
			if (Str.validateNickName(nick.getText().toString().trim())
					&& Str.validateEmail(email.getText().toString().trim())
					&& Str.validatePw(pw.getText().toString()))
				b = true;
			else {
				strId = R.string.feedback_register_step1_not_correct;
				showDialog(1);
			}
		}
		return b;
	}

	private boolean checkMobile() {
		boolean b = false;
		String input = mobile.getText().toString().trim();
		Drawable d = getResources().getDrawable(R.drawable.icon_error);
		d.setBounds(0, 0, 26, 26);

		if (Str.validateMobile(input))
			b = true;
		else
			mobile.setError(getString(R.string.feedback_wrong_mobile_format), d);

		return b;
	}

	/**
	 * Only steps 1 and 2 are layout sections with indicator dots; STEP3 leaves them as they are
	 * and starts a VIEW intent for the contract page.
	 */
	private void switchPages(int current) {
		ImageView dot1 = (ImageView) findViewById(R.id.dot1);
		ImageView dot2 = (ImageView) findViewById(R.id.dot2);

		if (current == STEP1) {
			findViewById(R.id.step1).setVisibility(View.VISIBLE);
			findViewById(R.id.step2).setVisibility(View.GONE);
			findViewById(R.id.step3).setVisibility(View.GONE);
			dot1.setImageResource(R.drawable.indicator_on);
			dot2.setImageResource(R.drawable.indicator_off);
		} else if (current == STEP2) {
			findViewById(R.id.step1).setVisibility(View.GONE);
			findViewById(R.id.step2).setVisibility(View.VISIBLE);
			findViewById(R.id.step3).setVisibility(View.GONE);
			dot1.setImageResource(R.drawable.indicator_off);
			dot2.setImageResource(R.drawable.indicator_on);
		} else if (current == STEP3) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri
					.parse("http://www.appsite.example/register/protocol");
			intent.setData(content_url);
			startActivity(intent);
		}
	}

	private void submitBasicData() {
		showDialog(0);
		Web.executePost("https://api.appsite.example/register/basic",
				organizeBasicData(), new Web.CallBack() {
					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						try {
							// store some userful information
							app.setSpString(R.string.key_user_uid,
									json.getString("uid"));
							app.setSpString(R.string.key_user_token,
									json.getString("tokenid"));
							app.setSpString(R.string.key_user_email, email
									.getText().toString().toLowerCase().trim());
							Utils.getInstance().updateAcList(
									email.getText().toString().toLowerCase()
											.trim());

							// set dict to store data in index
							parseObj = new JSONObject();
							parseObj.put("uid", json.getString("uid"));
							parseObj.put("sex", gender);
							JSONArray geoArr = new JSONArray();
							// The stored location is split on commas; only a two-part value such
							// as "a,b" fills geo, with both parts as strings, and anything else
							// leaves an empty array.
							String[] geoStr = app.getSpString(
									R.string.key_user_latlng).split(",");
							if (geoStr.length == 2) {
								geoArr.put(0, geoStr[0]);
								geoArr.put(1, geoStr[1]);
							}
							parseObj.put("geo", geoArr);
							parseObj.put("nickname", nick.getText()
									.toString().trim());
							parseObj.put("email", email.getText().toString()
									.toLowerCase().trim());
							// Starting counters for a new account; avatar and phone hold the text
							// "null", not JSON null.
							parseObj.put("fans", 1);
							parseObj.put("focus", 1);
							parseObj.put("alltags", 1);
							parseObj.put("tokenid",
									json.getString("tokenid"));
							parseObj.putOpt("api",
									json.getJSONObject("api"));
							parseObj.put("favtag", "0");
							parseObj.put("favconts", 0);
							parseObj.put("avatar", "null");
							parseObj.put("phone", "null");

							// Receives the same lowercased email and MD5 of the raw password that
							// organizeBasicData sent.
							Utils.getInstance().setUserData(
									parseObj,
									Web.getClient(),
									email.getText().toString().toLowerCase()
											.trim(),
									Str.makeMD5(pw.getText().toString()));
							switchPages(STEP2);
						} catch (JSONException e) {
							e.printStackTrace();
							Utils.getInstance().makeToast(R.string.web_error_invalid_data);
						}
						// Runs after both the success and the JSON-error branch, so the progress
						// dialog always closes.
						removeDialog(0);
					}

					@Override
					public void onFail(String message) {
						removeDialog(0);
						Utils.getInstance().makeToast(R.string.web_error_timeout);
					}

				});
	}

	private void submitExtraData() {
		showDialog(0);
		Web.executePost(Web.getBaseUrl() + "register/extra",
				organizeExtraData(), new Web.CallBack() {
					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						// Any successful response counts; its body is not read before opening
						// TagsActivity and finishing this screen.
						removeDialog(0);
						startActivity(new Intent(RegisterActivity.this,
								TagsActivity.class));
						finish();
					}

					@Override
					public void onFail(String message) {
						removeDialog(0);
					}
				});
	}

	private RequestParams organizeExtraData() {
		RequestParams p = new RequestParams();
		// The avatar is sent only after uploadImg has stored a returned path.
		if (!app.getSpString(R.string.key_user_avatar).equals(""))
			p.put("avatar", app.getSpString(R.string.key_user_avatar));
		// Both branches send the same text as gender + "", for example "1" for a boy and "-1" for
		// secret.
		if (gender != -1)
			p.put("sex", gender + "");
		else
			p.put("sex", "-1");
		// An invalid or empty mobile is left out rather than blocking the finish step.
		if (Str.validateMobile(mobile.getText().toString().trim()))
			p.put("mobile", mobile.getText().toString().trim());
		Geo geo = Geo.getInstance();
		geo.update(new Geo.CallBack() {
			@Override
			public void setData(String s) {
				// latlng is added to p only inside this callback and only when non-empty, while
				// the preference is overwritten with whatever arrives, including an empty string.
				if (!s.equals(""))
					p.put("latlng", s);
				app.setSpString(R.string.key_user_latlng, s);
			}
		});
		// For brand B and model M this sends "mobile_B_M".
		p.put("device", "mobile_" + Build.BRAND + "_" + Build.MODEL);
		return p;
	}

	private RequestParams organizeBasicData() {
		RequestParams p = new RequestParams();
		String emailStr = email.getText().toString().toLowerCase().trim();
		String nickStr = nick.getText().toString().trim();
		// Only the MD5 hash of the password is put in this request.
		String pwStr = Str.makeMD5(pw.getText().toString());
		p.put("email", emailStr);
		p.put("nickname", nickStr);
		p.put("pswd", pwStr);
		return p;
	}

	// upload image to server after image selected
	private void uploadImg() {
		// With no chosen picture, or a null file from bitmapToFile, the method ends without any
		// message.
		if (tempPic != null) {
			String dir = Environment.getExternalStorageDirectory()
					+ "/pelredor/pelredor_upload";
			File f = Img.bitmapToFile(dir, AVATAR_FILE_NAME, tempPic, 60);
			if (f != null) {
				RequestParams params = new RequestParams();
				try {
					InputStream stream = new FileInputStream(f);
					// The stream is closed in both upload callbacks rather than here.
					params.put("image", stream, f.getName(), "image/jpeg");
					params.put("type", "1");

					loadingInfo = R.string.loading_upload_img;
					showDialog(3);
					Web.uploadImg(Web.getBaseUrl() + "img/upload", params,
							"avatar", new Web.CallBack() {
								@Override
								public void setData(JSONObject json,
										AsyncHttpClient client) {
									removeDialog(3);
									Util.closeQuietly(stream);
									try {
										// This path becomes the avatar that organizeExtraData
										// later sends; a missing "img" key offers a retry instead.
										app.setSpString(R.string.key_user_avatar,
												json.getString("img"));
										Utils.getInstance().makeToast(R.string.feedback_hv_uploaded_avatar);
									} catch (JSONException e) {
										e.printStackTrace();
										setReUploadDialog();
									}
								}

								@Override
								public void onFail(String message) {
									removeDialog(3);
									Util.closeQuietly(stream);
									setReUploadDialog();
								}
							});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					strId = R.string.feedback_can_not_find_avatar_file;
					showDialog(1);
				}
			}
		}
	}

	private void setReUploadDialog() {
		strId = R.string.dialog_info_upload_again;
		// Confirming retries uploadImg with the same tempPic, then closes dialog 2.
		oklistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadImg();
				removeDialog(2);
			}
		};
		showDialog(2);
	}

	private void alterAgreeIndicator(boolean isAgree) {
		// Also shows step 1 again, where the next button reads isAgree.
		switchPages(STEP1);
		this.isAgree = isAgree;
		TextView agreeView = (TextView) findViewById(R.id.agree_contract);
		Drawable correct = getResources()
				.getDrawable(R.drawable.icon_correct), error = getResources()
				.getDrawable(R.drawable.icon_error);
		if (isAgree)
			agreeView.setCompoundDrawablesWithIntrinsicBounds(correct, null,
					null, null);
		else
			agreeView.setCompoundDrawablesWithIntrinsicBounds(error, null,
					null, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GET_IMAGE_VIA_ALBUM:
				if (data != null) {
					// get file from ablum
					File tempFile = Photo.getTempFile();
					if (tempFile == null) // storage not mounted
						break;
					tempPic = Img.resizeBitmapForPreview(
							tempFile.getAbsolutePath(), 1280);
					ImageView avatarView = (ImageView) findViewById(R.id.avatar);
					avatarView.setImageBitmap(tempPic);
					// upload image
					uploadImg();
				} else
					return;
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// deal with focus change
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.email:
			// hasFocus is not read, so after the first change every gain and loss validates;
			// focusing email only sets the tag, and leaving it runs checkEmail.
			if ((Boolean) v.getTag())
				checkEmail();
			else
				v.setTag(true);
			break;
		case R.id.nick:
			if ((Boolean) v.getTag())
				checkNick();
			else
				v.setTag(true);
			break;
		case R.id.pw:
			if ((Boolean) v.getTag())
				checkPw();
			else
				v.setTag(true);
			break;
		case R.id.moblie:
			if ((Boolean) v.getTag())
				checkMobile();
			else
				v.setTag(true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.avatar:
			// get image form album or camera
			Photo.selectAvatar(AVATAR_FILE_NAME, new Photo.CallBack() {
				@Override
				public void setData(Intent i) {
					startActivityForResult(i, GET_IMAGE_VIA_ALBUM);
				}
			});
			break;
		case R.id.agree_contract:
			switchPages(STEP3);
			break;
		case R.id.btn_next:
			if (isStep1Correct())
				submitBasicData();
			break;
		case R.id.btn_finish:
			// Posts without rechecking mobile; organizeExtraData drops an invalid number.
			submitExtraData();
			break;
		case R.id.btn_agree:
			alterAgreeIndicator(true);
			break;
		case R.id.btn_disagree:
			alterAgreeIndicator(false);
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {
		switch (group.getId()) {
		case R.id.sexGroup:
			// Any other checked id leaves gender unchanged.
			if (checkId == R.id.gal)
				gender = 0;
			else if (checkId == R.id.guy)
				gender = 1;
			else if (checkId == R.id.secret)
				gender = -1;
			break;
		}
	}

}
