package com.lorvevik.wow;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MarketTool extends Fragment
{
	private static final String TAG = "MarketTool";

	private static MarketTool Instance;

	private String gameObjectName;

	public static MarketTool GetInstance(String gameObjectName)
	{
		if (Instance == null)
		{
			Instance = new MarketTool();
			Instance.gameObjectName = gameObjectName;

			if (UnityPlayer.currentActivity.isDestroyed()) return null;
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commitAllowingStateLoss();
		}
		return Instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public void OpenMarket(String url, String pack)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// pack must not be null; an empty string leaves the choice of handler to the system.
		if (!pack.isEmpty())
		{
			intent.setPackage(pack);
		}

		if (!UnityPlayer.currentActivity.isDestroyed())
			UnityPlayer.currentActivity.startActivity(intent);
	}

	public int hasAnyMarketInstalled()
	{
		Intent intent = new Intent();
		intent.setData(Uri.parse("market://details?id=android.browser"));
		PackageManager packageManager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
		return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
	}


	
	public void OpenWeChat() {
		try {
		   Intent intent = new Intent();
		   ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		   intent.setAction(Intent.ACTION_MAIN);
		   intent.addCategory(Intent.CATEGORY_LAUNCHER);
		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   intent.setComponent(cmp);
		   // Uses the fragment's own startActivity, which needs the fragment attached; any
		   // exception, such as the app not being installed, is caught and ignored.
		   startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	public void OpenQQ() {
		try {
		   // Failures, such as the app not being installed, are caught and ignored.
		   startActivity(UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq"));
		} catch (Exception e) {
		}
	}
}
