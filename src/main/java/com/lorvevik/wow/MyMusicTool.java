/*
 * A process-wide singleton forwards playback, timer and timed-list calls to MyService once it is
 * bound. BindService starts the binding and keeps the cache path, which the connection callback
 * copies into the service. Until onServiceConnected runs, and after a disconnect, every call is
 * dropped and every getter returns 0. SetTimer also records in AlarmReceiver's static fields what
 * happens when the timer ends.
 */
package com.lorvevik.wow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MyMusicTool
{
	private static MyMusicTool Instance;
	private MyService musicService;
	private String musicCachePath;
	public static MyMusicTool GetInstance()
	{
		if (Instance == null)
			Instance = new MyMusicTool();
		return Instance;
	}

	/**
	 * Binds with BIND_AUTO_CREATE and also starts the service, so it keeps running until
	 * stopService. musicService stays null until the connection callback fires asynchronously.
	 */
	public void BindService(String cachePath)
	{
		musicCachePath = cachePath;
		Intent intent = new Intent(Tool.toolActivity, MyService.class);
		Tool.toolActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		Tool.toolActivity.startService(intent);

	}
	/**
	 * Stops playback and the timer before unbinding, while musicService is still set, then unbinds
	 * and stops the started service. Unbinding never calls onServiceDisconnected, so musicService
	 * is cleared here and later calls are dropped.
	 */
	public void UnBindService()
	{
		StopMusic();
		ClearTimer();
		Tool.toolActivity.unbindService(serviceConnection);
		musicService = null;
		Intent intent = new Intent(Tool.toolActivity, MyService.class);
		Tool.toolActivity.stopService(intent);
	}

	/**
	 * The shorter overloads default curIndex and id to 0.
	 */
	public void SetMusicPath(String path)
	{
		SetMusicPath(path, 0);
	}

	public void SetMusicPath(String path, int curIndex)
	{
		SetMusicPath(path, curIndex, 0);
	}

	public void SetMusicPath(String path, int curIndex, int id)
	{
		if (musicService != null)
			musicService.setMusicPath(path, curIndex, id);
	}

	public void SetListLoop(boolean isLoop)
	{
		if (musicService != null)
			musicService.setListLoop(isLoop);
	}

	public void SetMusicList(boolean setList)
	{
		if (musicService != null)
			musicService.setListing(setList);
	}

	public void SetIsBackground(boolean isBackground)
	{
		if (musicService != null)
			musicService.setBackground(isBackground);
	}

	public void PlayMusic()
	{
		if (musicService != null)
			musicService.play();
	}	

	public void PauseMusic()
	{
		if (musicService != null)
			musicService.pause();
	}

	public void StopMusic()
	{
		if (musicService != null)
			musicService.stop();
	}	

	public void SetMusicLoop(boolean isLoop)
	{
		if (musicService != null)
			musicService.setLooping(isLoop);
	}	

	public void SetVolume(float v)
	{
		if (musicService != null)
			musicService.setVolume(v);
	}
	
	/**
	 * Returns 0 when not bound, the same value as an empty track, so callers cannot tell the two
	 * cases apart.
	 */
	public int GetLength()
	{
		if (musicService != null)
			return musicService.getLength();
		else
			return 0;
	}
	
	public int GetCurrentPosition()
	{
		if (musicService != null)
			return musicService.getCurrentPosition();
		else
			return 0;
	}
	
	public int GetCurPathIndex()
	{
		if (musicService != null)
			return musicService.getCurPathIndex();
		else
			return 0;
	}

	public void SeekToPosition(int position)
	{
		if (musicService != null)
			musicService.seekToPosition(position);
	}	

	public void ClearTimer()
	{
		if (musicService != null)
		{
			musicService.clearTimer();
		}
	}

	//1、播放音频  参数是音频路径
	public void SetTimer(long delayMillis, int endType, String param)
	{
		// The ending settings are stored only when bound, so if this call is skipped AlarmReceiver
		// keeps its previous endType and param.
		if (musicService != null)
		{
			AlarmReceiver.endType = endType;
			AlarmReceiver.param = param;
			musicService.setStopTimer(delayMillis);
		}
	}

	public void StartTimedMusicList(String paths, String triggerTimeList)
	{
		if (musicService != null)
			musicService.startTimedMusicList(paths, triggerTimeList);
	}

	public void StopTimedMusicList()
	{
		if (musicService != null)
			musicService.stopTimedMusicList();
	}
	
	/**
	 * The binder must be MyService.MyBinder for the cast to succeed; the cache path comes from the
	 * last BindService argument.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			musicService = ((MyService.MyBinder)service).getService();
			musicService.cachePath = musicCachePath;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// After an unexpected disconnect, all forwarding calls become no-ops until the system
			// reconnects and onServiceConnected runs again.
			musicService = null;
		}
	};
}
