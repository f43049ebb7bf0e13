package com.at.ewalk.plugin.ign.data.model;

import com.at.ewalk.plugin.ign.data.PluginFeatures;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An option of the user's IGN Rando account: the access level it gives until its expiration date
 * (none: it does not expire). JSON: {"access_level": "PREMIUM", "expiration_date": ms since 1970}.
 */
public class AccountOption {
	public PluginFeatures.AccessLevel accessLevel;
	public Date expirationDate;

	public static AccountOption fromJson(JSONObject json) throws JSONException {
		AccountOption option = new AccountOption();
		option.accessLevel = PluginFeatures.AccessLevel.valueOf(json.getString("access_level"));
		option.expirationDate = json.isNull("expiration_date") ? null : new Date(json.getLong("expiration_date"));
		return option;
	}

	public boolean isExpired() {
		return expirationDate != null && expirationDate.before(new Date());
	}
}
