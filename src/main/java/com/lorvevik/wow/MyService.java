/*
 * Runs a bound Android service that plays audio through one MediaPlayer for a Unity front end,
 * keeping itself in the foreground with a notification and holding a partial wake lock. Clients
 * bind through MyBinder and call setMusicPath or startTimedMusicList. Both fill a path array and
 * an index, then call playMusic. playMusic plays a local path directly, or downloads a URL on a
 * worker thread and then calls playMusic again on the main thread with the cached file. Completion
 * listeners and main-thread Handler posts advance curPathIndex through the array. The volatile
 * isStop flag, set by stop, halts downloads and further advancing. Timed lists loop each track and
 * switch after its duration, and pause and play carry the elapsed seconds across.
 */
package com.lorvevik.wow;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.lorvevik.wow.Input.CUnityPlayer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyService extends Service {


    // 定时关闭用的PendingIntent
    PendingIntent pendIntent;



    // 判断当前前后台状态
    private boolean isBackground;

    // 标识是否播放列表
    private boolean isListPlay;
    // 定义Binder类
    public MyBinder binder = new MyBinder();
    // 定义MediaPlayer对象
    public MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Directory prefix for downloaded files; download joins it to the file name by plain string
     * concatenation, so it must end with a separator, and while it is null no URL is ever
     * downloaded or played.
     */
    public String cachePath;

    // 音频播放队列
    private String[] musicPathArray;
    /**
     * Durations in seconds kept as strings and parsed with Integer.parseInt; entries pair by index
     * with musicPathArray and are only filled by startTimedMusicList.
     */
    private String[] musicDurationArray; // 对应时长数组（秒）
    /**
     * Index into musicPathArray of the current track; download writes the cached local path back
     * into this slot.
     */
    private int curPathIndex;

    // 通知类型
    private int curNotificationType = 0;

    // 是否列表循环
    private boolean isListLoop = false;

    /**
     * Held for the body of playMusic so the main thread and the post from a finished download do
     * not set up the player at the same time.
     */
    private Lock lock = new ReentrantLock();

    // 音频焦点变化监听器
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Cleared by each playMusic and set by stop; volatile because the download thread reads it
     * between buffer reads to abandon a transfer.
     */
    private volatile boolean isStop;

    // 保活任务运行标志
    private boolean isKeepAliveRunning = false;
    // 保活任务的Handler和Runnable
    private Handler keepAliveHandler;
    /**
     * Posted once per startKeepAlive; while audio plays it drops and re-requests audio focus, then
     * seeks back to the saved position if focus is granted.
     */
    private Runnable keepAliveRunnable;
    // 低功耗唤醒锁，防止系统休眠后保活中断
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();



        // 创建通知渠道（Android 8.0+必需）
        createNotificationChannel();
        // 只获取一次唤醒锁，避免重复调用
        PowerManager pwm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is created and acquired here, so the CPU stays awake from creation; play
        // and playMusic acquire it again after pause or stop have released it.
        if (pwm != null) {
            wakeLock = pwm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyServiceWakelockTag");
            if (!wakeLock.isHeld()) { // 检查是否已经获取了锁
                wakeLock.acquire();
            }
        }

        // 初始化音频焦点变化监听器
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // GAIN resumes and restores full volume; permanent LOSS goes through pause, so the
                // wake lock, the timed-play clock and the notification are handled too; a
                // transient loss only pauses the player; ducking lowers volume to 0.2 until a
                // later GAIN restores it.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN: // 获得焦点
                        // 恢复播放
                        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                        // 可以恢复为正常音量
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:  // 永久失去焦点
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // 暂时失去焦点
                        // 暂停播放，待恢复
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // 可以降低音量
                        // 降低音量
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(0.2f, 0.2f);
                        }
                        break;
                }
            }
        };

        // 初始化保活任务（在主线程Handler上执行）
        keepAliveHandler = new Handler(Looper.getMainLooper());
        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查服务和播放器状态
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // 重新请求音频焦点
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (audioManager != null) {
                        // 保存当前播放位置
                        int savedPosition = mediaPlayer.getCurrentPosition();

                        // 释放现有焦点
                        audioManager.abandonAudioFocus(afChangeListener);

                        // 请求新的焦点
                        int result = audioManager.requestAudioFocus(
                                afChangeListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN
                        );

                        // 恢复播放位置
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && savedPosition > 0) {
                            mediaPlayer.seekTo(savedPosition);
                        }
                    }
                }
            }
        };
    }

    // 通知渠道相关常量
    private static final String CHANNEL_ID = "music_playback_channel";
    private static final String CHANNEL_NAME = "音乐播放服务";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Registers the low-importance channel that the foreground notification uses on Android 8.0
     * and later; older versions have no channels.
     */
    private void createNotificationChannel() {
        // 仅Android 8.0+需要创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    // 低重要性
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("后台音乐播放服务");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds the ongoing notification for curNotificationType and promotes the service to the
     * foreground under NOTIFICATION_ID; each play path calls it again, and reusing the same id
     * replaces the earlier notification with the current text.
     */
    private void startForegroundService() {
        // 1. 配置点击通知的跳转（跳转到Unity主Activity）
        Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                // 适配Android 12+的PendingIntent标志
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 2. 根据通知类型选择通知文本
        String title, text;
        // Type 1 and type 2 (set by startTimedMusicList) get their own text; any other value,
        // including the default 0, uses the generic playback text.
        if (curNotificationType == 1) {
            title = "冥想播放中";
            text = "静下来，聆听音乐";
        } else if (curNotificationType == 2) {
            title = "番茄钟进行中";
            text = "请保持专注";
        } else {
            title = "音乐播放中";
            text = "后台持续播放";
        }

        // 3. 创建通知
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_media_play) // 建议替换为自定义图标
                    .setContentIntent(pendingIntent)
                    // 设为持续通知（不可滑动删除）
                    .setOngoing(true)
                    .build();
        } else {
            // 适配Android 8.0以下版本
            notification = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        }

        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 停止保活并清理资源
        stopKeepAlive();

        // 释放播放器和唤醒锁
        if (mediaPlayer != null) {
            // After this, mediaPlayer is null, so the methods that null-check it do nothing once
            // the service is destroyed.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The field is cleared only when the lock was still held; a lock already released by pause
        // or stop stays referenced.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        stopForeground(true);

        // 放弃音频焦点
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(afChangeListener);
        }

    }


    // 播放音频
    public void play(){
        // Acts only when the player is not already playing: it returns to the foreground, takes
        // the wake lock, starts the player, starts the keep-alive post and, if a timed list
        // exists, posts the track switch again for the seconds that remain.
        if (!mediaPlayer.isPlaying()) {
            // 前台服务（保证后台存活）
            startForegroundService();

            // 重新获取唤醒锁
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            // 开始播放
            mediaPlayer.start();

            // 启动音频保活任务
            startKeepAlive();

            if (timedPlayRunnable != null) {
                // 继续定时播放的剩余时长（秒）
                int duration = Integer.parseInt(musicDurationArray[curPathIndex]) - timedPlayElapsed;
                if (duration > 0) {
                    timedPlayStartTime = System.currentTimeMillis();
                    timedPlayHandler.postDelayed(timedPlayRunnable, duration * 1000);
                }
            }
        }
    }

    // 启动音频保活任务
    private void startKeepAlive() {
        if (keepAliveHandler != null && keepAliveRunnable != null) {
            isKeepAliveRunning = true;
            // Removing first leaves at most one pending post, however often play is called.
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
            keepAliveHandler.post(keepAliveRunnable);

        }
    }

    // 停止音频保活任务
    private void stopKeepAlive() {
        isKeepAliveRunning = false;
        if (keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
        }
    }

    // 暂停播放音频
    public void pause(){
        // Does nothing unless playing; on a real pause it also releases the wake lock and drops
        // the foreground notification.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            // 释放唤醒锁
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // 暂停定时任务并计算已播放时间
            if (timedPlayRunnable != null) {
                // Whole seconds since the last start are added, truncated: 45.8 s adds 45. play
                // resets timedPlayStartTime, so several pause and resume cycles add up.
                timedPlayElapsed += (int) ((System.currentTimeMillis() - timedPlayStartTime) / 1000);
                timedPlayHandler.removeCallbacks(timedPlayRunnable);
            }
            // 移除前台通知
            stopForeground(true);
        }
    }

    // 设置播放列表或单个音频的标志
    public void setListing(boolean isList){
        // Only in list mode does the completion listener move to another track; playMusicWithTimer
        // turns it off.
        this.isListPlay = isList;
    }
    public void setBackground(boolean isBg){
        // Without list looping, a finished track moves to the next one only while this is true.
        this.isBackground = isBg;
    }
    public void setListLoop(boolean isLoop){
        this.isListLoop = isLoop;
    }

    /**
     * The body runs only if audio focus is granted; when it is refused, the current track and list
     * stay as they were. Example: "a.mp3||b.mp3" with curIndex 1 gives [a.mp3, b.mp3] and plays
     * b.mp3; a single path ignores curIndex and uses 0, so curIndex must lie inside the split
     * list.
     */
    public void setMusicPath(final String path, final int curIndex,int notificationType){
        requestAudioFocus(() -> {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    // 如果正在播放，先停止
                    mediaPlayer.stop();
                }

                // reset returns the player to idle from any state, which setDataSource requires.
                mediaPlayer.reset();
                curNotificationType = notificationType; // 设置当前通知类型
                if (path.contains("||")) {
                    musicPathArray = path.split("\\|\\|");
                    curPathIndex = curIndex;
                } else {
                    musicPathArray = new String[]{path};
                    curPathIndex = 0;
                }
                startForegroundService();
                // 焦点已在外层申请成功，直接播放
                playMusic(musicPathArray[curPathIndex]);
            }
        });
    }

    private void playMusic(final String path) {
        try {
            isStop = false;
            // The lock is released in finally, so an IOException during prepare still unlocks it.
            lock.lock();

            startForegroundService();

            // 重新获取唤醒锁
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            // 重要：先清除之前的监听器
            mediaPlayer.setOnCompletionListener(null);

            // A scheme-prefixed path goes to a worker thread, and this call returns before any
            // sound plays; a local path is prepared synchronously, which blocks the calling thread
            // until the file is ready.
            if (verifyUrl(path)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            download(path);
                        } catch (Exception e1) {
                            // Failures on the download thread are printed and dropped, so a failed
                            // URL plays nothing and no message reaches Unity.
                            e1.printStackTrace();
                        }
                    }
                }).start();
            } else {
                mediaPlayer.reset();
                // 重要：在重置后重新设置音频属性
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // 设置数据源
                mediaPlayer.setDataSource(path);
                // 准备播放
                mediaPlayer.prepare();

                // 重置播放位置到开头
                mediaPlayer.seekTo(0);

                // 开始播放
                mediaPlayer.start();

                // 通知Unity开始播放
                CUnityPlayer.UnitySendMessage("NativeMusicTools", "MusicStart", "Complete");

                // 设置播放完成监听器
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // 校验核心对象和播放状态
                        if (!isPlaybackStateValid()) {
                            return;
                        }

                        boolean hasNext;
                        // Example with three tracks at index 2: without list looping, 2 < 2 fails
                        // and playback ends; with it, the index wraps to (2 + 1) % 3 = 0.
                        if (isListLoop) {
                            hasNext = musicPathArray.length > 0;
                        } else {
                            hasNext = (curPathIndex < musicPathArray.length - 1) && isBackground;
                        }

                        if (isListPlay && hasNext) {
                            curPathIndex = (curPathIndex + 1) % musicPathArray.length;

                            // isStop is checked again so a stop that arrived during completion
                            // handling does not start the next track.
                            if (!isStop) {
                                playMusic(musicPathArray[curPathIndex]);
                            }
                        }
                    }
                });
            }

        } catch (IOException e) {
            // An IOException from setDataSource or prepare is only printed; the player stays
            // unprepared and Unity gets no start message.
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    // 文件缓存
    public void download(final String docUrl) throws Exception {
        if (cachePath == null) {
            return ;
        }
        File dir = new File(cachePath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The file name is the last "/" segment, so a URL ending in "/a/song.mp3" is stored as
        // cachePath + "song.mp3".
        String[] split = docUrl.split("/");
        String fileName = split[split.length - 1];
        final String localPath = cachePath + fileName;
        File file = new File(localPath);
        // Any earlier copy is deleted, so each play downloads the file again.
        if (file.exists()) {
            file.delete();
        }

        byte[] buffer = new byte[1024];
        InputStream input = null;
        FileOutputStream output = null;
        try {
            //1.建立链接
            URL url = new URL(docUrl);
            //2.获取输入流
            input = url.openStream();
            //3.获取输出流
            output = new FileOutputStream(file);
            //4.读取文件内容
            int temp;
            // Copies in 1024-byte chunks; a stop between chunks deletes the partial file and
            // returns without scheduling playback.
            while ((temp = input.read(buffer)) != -1) {

                if (isStop) {
                    file.delete();
                    return;
                }
                output.write(buffer, 0, temp);
            }
            // Storing the local path in the list lets later passes, such as list looping, play the
            // cached file through the local branch without downloading again.
            musicPathArray[curPathIndex] = localPath;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Playback is posted to the main thread, and isStop is read again when the post runs,
            // because stop may come after the copy finishes.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(!isStop){
                        playMusic(localPath);
                    }
                }
            });
        } catch (Exception e2) {
            e2.printStackTrace();
            // The exception is rethrown after printing; finally still closes both streams.
            throw e2;
        } finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }
    }

    // 验证URL格式
    public boolean verifyUrl(String url) {
        String regex = "[a-zA-z]+://[^\\s]*";
        Pattern pa = Pattern.compile(regex);
        Matcher ma = pa.matcher(url);
        return ma.matches();
    }

    // 设置是否循环播放
    public void setLooping(boolean isLooping) {
        if (mediaPlayer != null) {
            // The player's own looping; with it on, MediaPlayer does not call the completion
            // listener, so list advancing stops.
            mediaPlayer.setLooping(isLooping);
        }
    }

    // 设置音量（0.0到1.0）
    public void setVolume(float volume) {
        // Clamped to the player's range: 1.5 becomes 1.0, and -0.2 becomes 0.0.
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        if (volume > 1.0f) {
            volume = 1.0f;
        }

        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    // 获取音频总时长（毫秒）
    public int getLength() {
        if (mediaPlayer != null) {
            // Duration in milliseconds of the prepared source; 0 only once onDestroy has cleared
            // the player.
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    // 获取当前播放位置（毫秒）
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    // 获取当前播放索引
    public int getCurPathIndex() {
        // Reports 0 once the player has been released, whatever the index was.
        if (mediaPlayer != null) {
            return curPathIndex;
        }
        return 0;
    }

    // 跳转到指定位置（毫秒）
    public void seekToPosition(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            
            // Unity gets the same MusicStart message as at a fresh start, so it can resync its
            // position display.
            CUnityPlayer.UnitySendMessage("NativeMusicTools", "MusicStart", "Complete");
        }
    }

    // 停止播放音频
    public void stop() {

        // The pending timed switch is removed first so no new track starts after the stop.
        if (timedPlayRunnable != null) {
            timedPlayHandler.removeCallbacks(timedPlayRunnable);
            timedPlayRunnable = null;
        }

        if (mediaPlayer != null) {
            // 停止播放
            mediaPlayer.stop();

            // Setting isStop also ends any running download and blocks the completion listener
            // from advancing.
            isStop = true;
            // 释放唤醒锁
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // 停止音频保活
            stopKeepAlive();

            // 移除前台通知
            stopForeground(true);


        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the single binder; MyBinder.getService gives in-process clients this service
        // instance.
        return binder;
    }

    class MyBinder extends Binder {
        MyService getService() {
            return MyService.this;
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }
    // 清理定时器
    public void clearTimer() {

        // Cancels the alarm but keeps pendIntent; setStopTimer cancels it again before making a
        // new one.
        if (pendIntent!= null) {
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                    am.cancel(pendIntent);//使用am将PendingIntent取消
            }
        }
    }

    // 设置定时关闭时间
    public void setStopTimer(long delayMillis) {

        try {
            // 使用AlarmManager来设置定时器，以精确控制关闭服务的时间
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            if (am == null) {
                return;
            }

            // 如果之前已经设置了定时器，先取消
            if (pendIntent != null) {
                am.cancel(pendIntent);
                pendIntent = null;  // 设置为null，避免误用已取消的PendingIntent
            }

            // 创建Intent
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);

            // 创建PendingIntent

            pendIntent = PendingIntent.getBroadcast(
                    // 上下文为Service的getApplicationContext
                    getApplicationContext(),
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // 设置定时关闭时间
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendIntent);
        } catch (Exception e) {
            // 捕获异常并发送异常信息
            UnityPlayer.UnitySendMessage("NativeMusicTools", "SetStopTimerFail", e.toString());
        }
    }


    // 在所有播放操作前申请焦点
    private void requestAudioFocus(Runnable onGranted) {
        // onGranted runs synchronously only when the request is granted; with no AudioManager, or
        // with a refused request, it is dropped and nothing signals it.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        int result = audioManager.requestAudioFocus(
                afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && onGranted != null) {
            onGranted.run();
        }
    }

    /**
     * The completion listener needs a player, a list, an index inside the list and no stop request
     * before it advances.
     */
    private boolean isPlaybackStateValid() {
        return mediaPlayer != null
                && musicPathArray != null
                && curPathIndex >= 0 && curPathIndex < musicPathArray.length
                && !isStop;
    }

    /**
     * 开始定时播放音乐列表
     * @param musicList 音乐文件路径，用 || 分隔
     * @param durationList 每个音乐的播放时间（秒），用 || 分隔，与musicList一一对应
     */
    public void startTimedMusicList(String musicList, String durationList) {
        // 解析音乐路径和时长
        if (musicList.contains("||")) {
            musicPathArray = musicList.split("\\|\\|");
            musicDurationArray = durationList.split("\\|\\|");
        } else {
            musicPathArray = new String[]{musicList};
            musicDurationArray = new String[]{durationList};
        }
        curNotificationType = 2;
        curPathIndex = 0;
        playMusicWithTimer(0);
    }

    // 循环播放指定音频，到达设定时长后切换到下一首
    private void playMusicWithTimer(int index) {
        // An index outside the list is ignored and leaves the current state unchanged.
        if (index < 0 || index >= musicPathArray.length) {
            return;
        }

        String path = musicPathArray[index];
        int duration = Integer.parseInt(musicDurationArray[index]);

        // List mode is switched off and looping on, so only the timer changes tracks; for a URL
        // the timer starts now even though playback starts after the download.
        isListPlay = false;
        playMusic(path);
        setLooping(true);

        // 清除之前的定时任务
        timedPlayStartTime = System.currentTimeMillis();
        timedPlayElapsed = 0;
        if (timedPlayRunnable != null) {
            timedPlayHandler.removeCallbacks(timedPlayRunnable);
        }

        // 创建新的定时任务
        timedPlayRunnable = () -> {
            mediaPlayer.stop();
            int nextIndex = (curPathIndex + 1) % musicPathArray.length;
            curPathIndex = nextIndex;
            playMusicWithTimer(nextIndex);
        };
        timedPlayHandler.postDelayed(timedPlayRunnable, duration * 1000);
    }

    // 记录定时任务剩余时间
    private long timedPlayStartTime = 0;
    /**
     * Whole seconds played before the latest pause, set back to 0 for each new timed track;
     * timedPlayStartTime holds the milliseconds at the last start or resume.
     */
    private int timedPlayElapsed = 0;

    // 定时播放相关变量和方法
    private Handler timedPlayHandler = new Handler(Looper.getMainLooper()); // 初始化为非null
    /**
     * Non-null while a timed list runs, from its start until stop or stopTimedMusicList; play,
     * pause, stop and stopTimedMusicList all check it before using the handler.
     */
    private Runnable timedPlayRunnable;

    /**
     * 停止定时播放列表
     */
    public void stopTimedMusicList() {
        // 停止定时器
        if (timedPlayRunnable != null) {
            timedPlayHandler.removeCallbacks(timedPlayRunnable);
            timedPlayRunnable = null;
        }

        // 停止播放
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Stop and the looping reset happen only while playing, so a paused timed track keeps
            // looping on.
            mediaPlayer.stop();
            mediaPlayer.setLooping(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the possibly
        // null intent is not read.
        return START_STICKY;
    }

}
