/*
 * A headless fragment attached once to Unity's current activity and kept as a static singleton
 * controls the window's system bars. HideNavigationBar and ShowNavigationBar set decor visibility
 * directly. SetState instead builds window flags and visibility bits from a state code plus the
 * static color and dim settings. It applies them on the UI thread through setters that cache the
 * last value and skip repeats.
 */
package com.lorvevik.wow;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class BarTools extends Fragment
{

	/**
	 * Both start at 0, so a first request whose flags or visibility are 0 is treated as unchanged
	 * and not applied.
	 */
	private int flagsValue;
	private int systemUiVisibilityValue;
	/**
	 * Kept across calls so that state 4 keeps the translucent status bar chosen by an earlier
	 * state 3.
	 */
	private static boolean _isStatusBarTranslucent = false;
	/**
	 * Compared with DEFAULT_BACKGROUND_COLOR in SetState; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
	 * added only when either bar color differs from it.
	 */
	private static int _statusBarColor = Color.BLACK;
	private static int _navigationBarColor = Color.BLACK;
	private static boolean _dimmed = false;
	private static int DEFAULT_BACKGROUND_COLOR = Color.BLACK;

	private static final String TAG = "MyPlugin3";

	private static BarTools Instance;

	private String gameObjectName;

	/**
	 * Creates and attaches the fragment on the first call only; later calls return the same
	 * instance and ignore their argument. If the activity is destroyed at that point, null is
	 * returned and nothing is kept, so a later call tries again.
	 */
	public static BarTools GetInstance(String gameObjectName)
	{
		if (Instance == null)
		{
			if (UnityPlayer.currentActivity.isDestroyed()) return null;
			Instance = new BarTools();
			Instance.gameObjectName = gameObjectName;

			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commitAllowingStateLoss();
		}
		return Instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragment Android holds across activity recreation the
		// same object as the static singleton.
		setRetainInstance(true);
	}

	public void HideNavigationBar()
	{
		View decorView = getActivity().getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	public void ShowNavigationBar()
	{
		View decorView = getActivity().getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	private void setFlags(int value)
	{
		if (this.flagsValue != value)
		{
			this.flagsValue = value;
			// The mask 0xffffffff replaces every window flag with the new value, so any flag left
			// out of it is cleared.
			getActivity().getWindow().setFlags(this.flagsValue, 0xffffffff);
		}
	}

	private void setSystemUiVisibility(int visibility)
	{
		if (systemUiVisibilityValue != visibility)
		{
			systemUiVisibilityValue = visibility;
			getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUiVisibilityValue);
		}
	}

	public void SetState(final int state)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					int visibility = _dimmed ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0;
					// Example: state 2 with both colors at the default black and not dimmed gives
					// flags FORCE_NOT_FULLSCREEN|LAYOUT_IN_SCREEN and visibility
					// LAYOUT_FULLSCREEN.
					int flags = _navigationBarColor != DEFAULT_BACKGROUND_COLOR || _statusBarColor != DEFAULT_BACKGROUND_COLOR ? WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS : 0;

					// A state outside 1 to 4 applies only the base flags and visibility computed
					// above.
					switch (state)
					{
						case 1: // default
							_isStatusBarTranslucent = false;
							flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
							break;
						case 2: // content laid out behind the status bar
							_isStatusBarTranslucent = false;
							flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
							flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
							visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
							break;
						case 3: // translucent status bar with light icons
							_isStatusBarTranslucent = true;
							flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
							flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
							flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
							visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
							visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
							break;
						case 4: // fullscreen
							flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

							if (_isStatusBarTranslucent)
							{
								flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
							}
							break;
					}

					setFlags(flags);
					setSystemUiVisibility(visibility);
				}
			});
	}
}
