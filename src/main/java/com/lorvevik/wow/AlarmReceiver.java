/*
 * Handles a broadcast by stopping current playback, optionally playing a one-shot sound with a
 * three-second vibration, then starting MyService with a keep-alive action.
 */
package com.lorvevik.wow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

public class AlarmReceiver extends BroadcastReceiver
{

	/**
	 * Set by MyMusicTool.SetTimer together with param; 1 selects the play-and-vibrate ending, and
	 * any other value adds nothing.
	 */
	public static int endType;
	public static String param;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		MyMusicTool.GetInstance().StopMusic();
		endAction();
		Intent myIntent = new Intent(context, MyService.class);
		myIntent.setAction("KEEP_ALIVE_ACTION");
		context.startService(myIntent);
	}

	void endAction()
	{
		if (endType == 1)
		{
			if (param == null || param.isEmpty()) return;
			MyMusicTool.GetInstance().SetMusicPath(param);
			MyMusicTool.GetInstance().SetMusicLoop(false);
			MyMusicTool.GetInstance().PlayMusic();
			
			Vibrator vc=(Vibrator)Tool.toolActivity.getSystemService(Context.VIBRATOR_SERVICE);
			vc.vibrate(3000);
		}
	}
}
