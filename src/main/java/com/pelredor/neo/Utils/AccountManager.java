/*
 * Copies a user's profile into app-wide stored settings through App's setters, and resets those
 * same keys. Ids and counters are written every time, while text fields and third-party data are
 * written only when not null, so a partly filled user keeps the strings stored earlier. Favourites
 * are stored as one sum, so 3 dblog favourites and 4 article favourites are stored as 7. Clearing
 * sets the user id and sex to -1, counters to 0, strings to empty, rank to 1 and
 * have_invited_friends to true, and also resets the cookie and rank, which setUserProfile never
 * writes.
 */
package com.pelredor.neo.Utils;

import com.pelredor.neo.App;
import com.pelredor.neo.Models.Users;
import com.pelredor.neo.R;

public class AccountManager {
	public static void setUserProfile(Users.UserBean user, App app) {
		app.setInt(R.string.key_user_id, user._id);
		app.setInt(R.string.key_user_dblogs_count, user.dblogs_count);
		app.setInt(R.string.key_user_favs_count, user.dblog_favs_count + user.article_favs_count);
		app.setInt(R.string.key_user_followees_count, user.followees_count);
		app.setInt(R.string.key_user_followers_count, user.followers_count);
		app.setInt(R.string.key_user_sex, user.sex);
		app.setInt(R.string.key_user_avatar_ver, user.avatar_ver);
		app.setInt(R.string.key_user_coins, user.coins);
		app.setBool(R.string.key_have_invited_friends, user.have_invited_friends);
		
		// A null string is skipped rather than stored, so logging in with a profile that lacks,
		// say, an email keeps the earlier value.
		if (user.mobile_number != null) {
			app.setStr(R.string.key_user_mobile_number, user.mobile_number);
		}
		if (user.email != null) {
			app.setStr(R.string.key_user_email, user.email);
		}
		if (user.nick_name != null) {
			app.setStr(R.string.key_user_nick_name, user.nick_name);
		}
		if (user.avatar_ver != 0) {
			app.setInt(R.string.key_user_avatar_ver, user.avatar_ver);
		}
		if (user.signature != null) {
			app.setStr(R.string.key_user_signature, user.signature);
		}
		if (user.third_party != null)
			app.setStr(R.string.key_third_party, user.third_party);
		if (user.third_party_id != null)
			app.setStr(R.string.key_third_party_id, user.third_party_id);
	}

	/**
	 * Writes the logged-out defaults; code reading key_user_id can treat -1 as no user.
	 */
	public static void clearUserProfile(App app) {
		app.setInt(R.string.key_user_id, -1);
		app.setInt(R.string.key_user_dblogs_count, 0);
		app.setInt(R.string.key_user_favs_count, 0);
		app.setInt(R.string.key_user_followees_count, 0);
		app.setInt(R.string.key_user_followers_count, 0);
		app.setInt(R.string.key_user_sex, -1);
		app.setInt(R.string.key_user_avatar_ver, 0);
		app.setStr(R.string.key_user_mobile_number, "");
		app.setStr(R.string.key_user_email, "");
		app.setStr(R.string.key_user_nick_name, "");
		app.setStr(R.string.key_user_signature, "");
		app.setStr(R.string.key_user_cookie, "");
		app.setInt(R.string.key_user_avatar_ver, 0);
		app.setInt(R.string.key_user_coins, 0);
		app.setInt(R.string.key_user_rank, 1);
		app.setStr(R.string.key_third_party, "");
		app.setStr(R.string.key_third_party_id, "");
		app.setBool(R.string.key_have_invited_friends, true);
	}
}
