/*
 * Shows the account and app settings as a preference list with an avatar header and an exit-button
 * footer. The entry summaries are filled from values stored in MyApp and from a per-user
 * preferences file. Taps on profile entries, the avatar and the exit button go to the host
 * activity as action codes through OnFragmentInteractionListener. Switch-like entries flip their
 * boolean in MyApp directly. The notification entry cycles its stored mode and refreshes the
 * summaries, and the update entry compares versions before asking HomeActivity for new version
 * details.
 */
package com.pelredor.neo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelredor.neo.HomeActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.OfflineTagListActivity;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.ImagePicker;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.RoundLoadingImageView;

public class SettingsFragment extends PreferenceFragment implements View.OnClickListener {

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  private MyApp app;
  private FragmentManager fm;
  /**
   * The host activity when it implements the interface; otherwise null, and set back to null in
   * onDetach.
   */
  private OnFragmentInteractionListener mListener;
  private PreferenceManager pm;
  public RoundLoadingImageView rImageView;
  public ProgressBar progressbar;
  public ImagePicker imgPicker;
  private ListView listView;
  private String mParam1;
  private String mParam2;
  private Intent it;
  /**
   * Action codes passed to onFragmentInteraction. The data argument is null for every code sent
   * from this fragment.
   */
  public static final int QUIT = 0;
  public static final int CLIP = 1;
  public static final int NICK = 2;
  public static final int GENDER = 3;
  public static final int MOBILE = 4;
  public static final int PASS = 5;

  /**
   * Stores both parameters in the arguments bundle so that onCreate can read them back, including
   * after the framework recreates the fragment.
   */
  public static SettingsFragment newInstance(String param1, String param2) {
    SettingsFragment fragment = new SettingsFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }

  public SettingsFragment() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
      mParam2 = getArguments().getString(ARG_PARAM2);
    }
    // A host that does not implement the interface leaves mListener null.
    if (getActivity() instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) getActivity();
    }
    addPreferencesFromResource(R.xml.preference_options);
    PreferenceScreen ps = getPreferenceScreen();
    pm = ps.getPreferenceManager();
    app = (MyApp) getActivity().getApplicationContext();
    // Runs last because it needs both the loaded preference entries and app.
    updateBasicInfo();

  }

  /**
   * Fills the summaries from stored user values, on creation and again after the notification mode
   * changes. The notification mode comes from a preferences file named by the user id and defaults
   * to 1.
   */
  public void updateBasicInfo() {
    Preference p_nick = this.findPreference(getString(R.string.key_preference_nick));
    Preference p_email = this.findPreference(getString(R.string.key_preference_email));
    Preference p_gender = this.findPreference(getString(R.string.key_preference_gender));
    Preference p_mobile = this.findPreference(getString(R.string.key_preference_mobile));
    this.findPreference(getString(R.string.key_preference_pass));
    Preference p_notify = this.findPreference(getString(R.string.key_preference_notify));
    Preference p_update = this.findPreference(getString(R.string.key_preference_update));

    p_email.setSummary(app.getStr(R.string.key_preference_email));

    p_nick.setSummary(app.getStr(R.string.key_user_nick));
    String g = app.getStr(R.string.key_user_sex);
    String[] gnames = app.getResources().getStringArray(R.array.genders);
    // A stored gender of "0" or "1" picks the first or second name in the genders array, and any
    // other value picks the third.
    if (g.equals("0"))
      p_gender.setSummary(gnames[0]);
    else if (g.equals("1"))
      p_gender.setSummary(gnames[1]);
    else
      p_gender.setSummary(gnames[2]);
    p_mobile.setSummary(app.getStr(R.string.key_user_phone));
    String uid = app.getStr(R.string.key_user_uid);
    int method =
        getActivity().getSharedPreferences(uid, Context.MODE_PRIVATE).getInt("notifi_mothod", 1);
    String[] notifuncs = app.getResources().getStringArray(R.array.noti_funcs);
    // The stored mode indexes the noti_funcs array directly, so the array needs one entry for each
    // mode from 0 to 3.
    p_notify.setSummary(notifuncs[method]);
    // The version summary is the label text followed by the installed version name from Util.
    p_update.setSummary(app.getString(R.string.psummary_ver) + Util.getVerName(app));
    p_email.setSummary(app.getStr(R.string.key_user_email));
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // Each branch matches the tapped entry's key. The html filter entry is matched by a literal
    // key rather than a string resource.
    if (preference.getKey().equals(getString(R.string.key_preference_email))) {
      // the email entry has no action
    } else if (preference.getKey().equals(getString(R.string.key_preference_nick))) {
      // Profile edits are left to the host activity, which receives the action code with null
      // data.
      mListener.onFragmentInteraction(NICK, null);

    } else if (preference.getKey().equals(getString(R.string.key_preference_gender))) {
      mListener.onFragmentInteraction(GENDER, null);

    } else if (preference.getKey().equals(getString(R.string.key_preference_mobile))) {
      mListener.onFragmentInteraction(MOBILE, null);

    } else if (preference.getKey().equals(getString(R.string.key_preference_pass))) {
      mListener.onFragmentInteraction(PASS, null);

    } else if (preference.getKey().equals(getString(R.string.key_preference_push))) {
      // Toggle entries invert the boolean stored in MyApp under their own key.
      boolean push = app.getBool(R.string.key_push);
      app.setBool(R.string.key_push, !push);
    } else if (preference.getKey().equals(getString(R.string.key_preference_offline_tags_list))) {
      Intent intentLocalTagsListA = new Intent(getActivity(), OfflineTagListActivity.class);
      startActivity(intentLocalTagsListA);
    } else if (preference.getKey().equals(getString(R.string.key_preference_upload_offline_tags))) {
      boolean auto = app.getBool(R.string.key_manual_upload_offline_tags);
      app.setBool(R.string.key_manual_upload_offline_tags, !auto);
    } else if (preference.getKey().equals("key_preference_html_filter")) {
      boolean htmlfilter = app.getBool(R.string.key_html_filter);
      app.setBool(R.string.key_html_filter, !htmlfilter);

    } else if (preference.getKey().equals(getString(R.string.key_preference_notify))) {
      String uid = app.getStr(R.string.key_user_uid);
      SharedPreferences sp =
          getActivity().getSharedPreferences(uid, Context.MODE_PRIVATE);
      int method = sp.getInt("notifi_mothod", 1);
      // Cycles the mode 0 to 1 to 2 to 3 and back to 0, so a stored 3 becomes 0. A value outside
      // that range is written back unchanged.
      if (method == 0) {
        method = 1;
      } else if (method == 1) {
        method = 2;
      } else if (method == 2) {
        method = 3;
      } else if (method == 3) {
        method = 0;
      }
      // commit writes synchronously, so updateBasicInfo reads the new mode for the summary.
      sp.edit().putInt("notifi_mothod", method).commit();
      updateBasicInfo();
    } else if (preference.getKey().equals(getString(R.string.key_preference_link_listener))) {
      boolean listener = app.getBool(R.string.key_close_url_clipboard_listener);
      app.setBool(R.string.key_close_url_clipboard_listener, !listener);
    } else if (preference.getKey().equals(getString(R.string.key_preference_text_listener))) {
      boolean listener = app.getBool(R.string.key_close_text_clipboard_listener);
      app.setBool(R.string.key_close_text_clipboard_listener, !listener);
    } else if (preference.getKey().equals(getString(R.string.key_preference_tutorial))) {
      String url = "http://viewer.example/k/tutorial";
      Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(in);
    } else if (preference.getKey().equals(getString(R.string.key_preference_update))) {
      // The stored key_ver is compared with the installed version code. A larger stored value
      // makes HomeActivity fetch new version details, and otherwise a no-update tip is shown.
      int tmp = app.getInt(R.string.key_ver);
      if (Util.getVersion(getActivity()) < tmp) {
        HomeActivity.getNewVerInfo(getActivity());
      } else {
        app.Tip(R.string.tip_no_newver);
      }
    }
    // Every tap still passes to the superclass, handled above or not, and its result is returned.
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The header and footer are inflated here because the preference list exists only once the
    // view is created. They are then added to the list found under android.R.id.list.
    View footer = LayoutInflater.from(getActivity()).inflate(R.layout.exitbtn, null);
    footer.findViewById(R.id.btn_exit).setOnClickListener(this);
    View header = LayoutInflater.from(getActivity()).inflate(R.layout.head_setting, null);
    progressbar = (ProgressBar) header.findViewById(R.id.progressbar);
    MyApp myApp = (MyApp) this.getActivity().getApplicationContext();

    rImageView = (RoundLoadingImageView) header.findViewById(R.id.img_avatar);
    rImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    rImageView.setOval(true);
    rImageView.setBorderWidth(2);
    rImageView.setBorderColor(Color.DKGRAY);
    // The avatar URL is MyApp's "ori" avatar value mapped through ImgUrlManager, and a tap on the
    // image reaches onClick.
    String tmp = ImgUrlManager.getInstance(getActivity()).getUrl(myApp.getAvatar("ori"), 1);
    rImageView.setUrl(tmp);
    rImageView.setOnClickListener(this);

    listView = (ListView) view.findViewById(android.R.id.list);
    listView.addHeaderView(header);
    listView.addFooterView(footer);
  }


  @Override
  public void onDetach() {
    super.onDetach();
    // Dropping the host reference keeps calls from reaching a detached activity, and onClick
    // checks for it.
    mListener = null;
  }

  public interface OnFragmentInteractionListener {
    public void onFragmentInteraction(int action, Object data);
  }

  @Override
  public void onClick(View v) {
    // With no listener, taps on the exit button and the avatar do nothing.
    if (mListener != null) {
      if (v.getId() == R.id.btn_exit) {
        mListener.onFragmentInteraction(QUIT, null);
      } else if (v.getId() == R.id.img_avatar) {
        mListener.onFragmentInteraction(CLIP, null);
      }
    }
  }
}
