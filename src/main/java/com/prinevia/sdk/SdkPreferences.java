/*
 * Keeps SDK settings in one private SharedPreferences file shared by the whole process: channel,
 * user id and name, temp-user and bind-card flags, log level and arbitrary ints. getInstance
 * lazily builds the single instance. Each setter opens an editor, writes one key and commits
 * before returning. Each getter returns a fixed default when the key is absent.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkPreferences {

	private static final String TAG = SdkPreferences.class.getName();
	/**
	 * Built once and never replaced, so the context given on the first getInstance call decides
	 * the file every later caller reads.
	 */
	private static SdkPreferences instance = null;
	private SharedPreferences preferences;

	public void setChannelType(String channelType) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("prinevia_channel_type", channelType);
		// commit writes synchronously on the calling thread, and its boolean result is ignored
		// here and in every other setter.
		editor.commit();
	}

	public void setChannelId(String channelId) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("prinevia_channel_id", channelId);
		editor.commit();
	}

	public String getChannelId() {
		return this.preferences.getString("prinevia_channel_id", "");
	}

	public String getChannelType() {
		return this.preferences.getString("prinevia_channel_type", "");
	}

	public void setUserName(String userName) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("prinevia_user_name", userName);
		editor.commit();
	}

	public String getUserName() {
		return this.preferences.getString("prinevia_user_name", "");
	}

	public void setUserId(String userId) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("prinevia_user_id", userId);
		editor.commit();
	}

	public void setTempUser(boolean tempUser) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean("prinevia_is_temp_user", tempUser);
		editor.commit();
	}

	public boolean isTempUser() {
		// Nothing stored counts as a temporary user, because the default is true.
		return this.preferences.getBoolean("prinevia_is_temp_user", true);
	}

	public String getUserId() {
		return this.preferences.getString("prinevia_user_id", "");
	}

	public void setBindCardChannel(boolean bindCardChannel) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean("prinevia_bind_card_channel", bindCardChannel);
		editor.commit();
	}

	public boolean isBindCardChannel() {
		return this.preferences.getBoolean("prinevia_bind_card_channel", false);
	}

	public int getVersion() {
		// A constant, not read from storage.
		return 2;
	}

	public void setLogLevel(int logLevel) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putInt("prinevia_log_level", logLevel);
		editor.commit();
	}

	/**
	 * synchronized so two first calls cannot both build an instance; contexts passed after that
	 * are ignored.
	 */
	public static synchronized SdkPreferences getInstance(Context context) {
		if (instance == null) {
			LogUtils.log(context, "MoboPaySDKPreference getIns Context");
			instance = new SdkPreferences(context);
		}
		return instance;
	}

	private SdkPreferences(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		this.preferences = context.getSharedPreferences(
				"com.mobogenie.paysdk.preference", 0);
	}

	public void setIntPreference(String key, int value) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public int getIntPreference(String key) {
		// An absent key reads as 0, so a stored 0 and no value look the same.
		return this.preferences.getInt(key, 0);
	}
}
