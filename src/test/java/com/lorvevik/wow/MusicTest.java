/*
 * Drives MyMusicTool against a real MyService instance under Robolectric and checks the service's
 * MediaPlayer, its foreground notification and the messages sent to the game. Setup binds the tool
 * to that instance and registers each path used with a 1000 ms duration, so moving the main
 * looper's clock forward by a second makes a track complete. Track changes, list looping, timers
 * fired through AlarmManager, timed lists and a download over local HTTP are observed through
 * service.mediaPlayer, GetCurPathIndex and the count of MusicStart(Complete) log lines tagged
 * Unity.
 */
package com.lorvevik.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private static final String STARTED = "NativeMusicTools.MusicStart(Complete)";
    private final MyMusicTool music = MyMusicTool.GetInstance();
    private MyService service;
    private Tool tool;

    @Before
    public void bindFromTool() {
        tool = Robolectric.buildActivity(Tool.class).setup().get();
        // Built and created directly, so the test holds the same instance whose mediaPlayer it
        // inspects.
        service = Robolectric.buildService(MyService.class).create().get();
        // Any bind to MyService from the app now returns this service's binder, so the tool talks
        // to the instance the test holds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(tool, MyService.class), service.onBind(null));
        // The folder given here is where the URL test later expects the downloaded file.
        music.BindService(tool.getCacheDir() + File.separator);
        // Delivers the bind's connection callback, which is posted to the main looper.
        idle(Duration.ZERO);
        for (String path : new String[] {"a.mp3", "b.mp3", "c.mp3", "alarm.mp3", tool.getCacheDir() + File.separator + "song.mp3"}) {
            // MediaInfo(1000, 0): each track lasts 1000 ms and prepares with no delay, including
            // the path a download is saved to.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private static void idle(Duration time) {
        // Moves the main looper's clock forward by time and runs what falls due, such as a track's
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static long started() {
        // Counts the messages telling the game a track started; tests compare the count before and
        // after a step.
        return ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.equals(STARTED)).count();
    }

    private void assertPlaying(String path) {
        // Compares the data source the player was last given.
        assertEquals(DataSource.toDataSource(path), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void listPlaysAdvancesAndTellsTheGame() {
        music.SetMusicList(true);
        music.SetIsBackground(true);
        // Paths are joined by ||, and index 0 starts a.mp3.
        music.SetMusicPath("a.mp3||b.mp3", 0, 1);
        assertTrue(service.mediaPlayer.isPlaying());
        assertPlaying("a.mp3");
        assertEquals(1, started());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // In the foreground the service's notification carries the list-playback title and opens
        // UnityPlayerActivity when tapped.
        assertEquals("冥想播放中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After 1000 ms a.mp3 completes and the list moves to index 1, telling the game again.
        idle(Duration.ofMillis(1000));
        assertEquals(1, music.GetCurPathIndex());
        assertPlaying("b.mp3");
        assertEquals(2, started());
        // GetLength reports the registered duration of the current track.
        assertEquals(1000, music.GetLength());

        // Last track without list loop: playback ends there.
        idle(Duration.ofMillis(1000));
        assertEquals(1, music.GetCurPathIndex());
        assertFalse(service.mediaPlayer.isPlaying());
    }

    @Test
    public void listRulesLoopsAndControls() {
        music.SetMusicList(true);
        music.SetIsBackground(false);
        music.SetMusicPath("a.mp3||b.mp3||c.mp3", 2);
        // Start index 2 picks the third path.
        assertPlaying("c.mp3");
        music.SetListLoop(true);
        // With list loop on, completing the last track wraps to index 0.
        idle(Duration.ofMillis(1000));
        assertPlaying("a.mp3");

        // Neither list loop nor background: a finished track stays.
        music.SetListLoop(false);
        idle(Duration.ofMillis(1000));
        assertEquals(0, music.GetCurPathIndex());
        assertFalse(service.mediaPlayer.isPlaying());

        // A single path ignores curIndex.
        music.SetMusicPath("b.mp3", 1);
        // The index reads 0 even though 1 was asked for.
        assertEquals(0, music.GetCurPathIndex());
        music.SetMusicLoop(true);
        assertTrue(service.mediaPlayer.isLooping());
        music.SetVolume(1.5f);
        // A volume above 1 is clamped to 1.0.
        assertEquals(1.0f, shadowOf(service.mediaPlayer).getLeftVolume(), 0);
        long messages = started();
        // A seek lands at 400 and, once idle delivers its completion, sends one more started
        // message.
        music.SeekToPosition(400);
        idle(Duration.ZERO);
        assertEquals(400, music.GetCurrentPosition());
        assertEquals(messages + 1, started());
        music.PauseMusic();
        assertFalse(service.mediaPlayer.isPlaying());
        music.PlayMusic();
        assertTrue(service.mediaPlayer.isPlaying());
        music.StopMusic();
        assertFalse(service.mediaPlayer.isPlaying());
    }

    @Test
    public void urlIsDownloadedToTheCacheAndPlayed() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers with exactly three bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            // The download runs off the main thread, and the cached file takes the URL's last
            // segment as its name.
            music.SetMusicPath("http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3");
            File cached = new File(tool.getCacheDir(), "song.mp3");
            // Waits up to 100 rounds of 50 ms, about five seconds, idling the main looper each
            // round so playback started after the download can report.
            for (int i = 0; i < 100 && started() == 0; i++) {
                Thread.sleep(50);
                idle(Duration.ZERO);
            }
            // All three served bytes reached the cached file.
            assertEquals(3, cached.length());
            assertPlaying(cached.getPath());
            assertTrue(service.mediaPlayer.isPlaying());
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            server.stop(0);
        }
    }

    @Test
    public void stopTimerFiresThroughAlarmReceiverAndStopsTheMusic() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) tool.getSystemService(Context.ALARM_SERVICE));
        music.SetMusicPath("a.mp3");
        // 60000 ms with end type 0 and no alarm path.
        music.SetTimer(60000, 0, null);
        music.ClearTimer();
        // ClearTimer cancels the scheduled alarm, so none is left.
        assertNull(alarms.peekNextScheduledAlarm());
        music.SetTimer(60000, 0, null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // fireAlarm sends the alarm's pending intent, and idle then delivers it to the receiver,
        // which stops the music.
        alarms.fireAlarm(alarm);
        idle(Duration.ZERO);
        assertFalse(service.mediaPlayer.isPlaying());
    }

    @Test
    public void stopTimerEndType1PlaysTheAlarmAndVibrates() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) tool.getSystemService(Context.ALARM_SERVICE));
        music.SetMusicPath("a.mp3");
        // End type 1 takes alarm.mp3 as the sound played when the timer ends.
        music.SetTimer(1000, 1, "alarm.mp3");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(Duration.ZERO);
        assertPlaying("alarm.mp3");
        assertTrue(service.mediaPlayer.isPlaying());
        // The end also vibrates for 3000 ms.
        assertEquals(3000, shadowOf((Vibrator) tool.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void timedListSwitchesAfterEachDurationAndStops() {
        // Two tracks with durations of 2 and 3 seconds, paired by position.
        music.StartTimedMusicList("a.mp3||b.mp3", "2||3");
        assertPlaying("a.mp3");
        // Each track loops, so a 1000 ms file fills its 2 second slot.
        assertTrue(service.mediaPlayer.isLooping());
        // The timed list uses its own notification title.
        assertEquals("番茄钟进行中", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // After the first duration the list switches to b.mp3 and keeps playing.
        idle(Duration.ofSeconds(2));
        assertEquals(1, music.GetCurPathIndex());
        assertPlaying("b.mp3");
        assertTrue(service.mediaPlayer.isPlaying());
        music.StopTimedMusicList();
        assertFalse(service.mediaPlayer.isPlaying());
        // Ten seconds later nothing has switched or restarted.
        idle(Duration.ofSeconds(10));
        assertEquals(1, music.GetCurPathIndex());
        assertFalse(service.mediaPlayer.isPlaying());

        // The stopped list's switch does not come back on an ordinary list's resume.
        music.SetMusicList(true);
        music.SetMusicPath("a.mp3||b.mp3", 1);
        music.PauseMusic();
        music.PlayMusic();
        // b.mp3 ends after 1000 ms and, without looping, stays at index 1; a returning timed
        // switch would have moved it on.
        idle(Duration.ofSeconds(10));
        assertEquals(1, music.GetCurPathIndex());
        assertFalse(service.mediaPlayer.isLooping());
        assertFalse(service.mediaPlayer.isPlaying());
    }
}
