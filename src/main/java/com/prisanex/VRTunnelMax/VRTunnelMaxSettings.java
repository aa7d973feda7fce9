package com.prisanex.VRTunnelMax;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: shows R.xml.settings on the preferences file VRTunnelMax reads.
 */
public class VRTunnelMaxSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(VRTunnelMax.PREFERENCES);
		addPreferencesFromResource(R.xml.settings);
	}
}
