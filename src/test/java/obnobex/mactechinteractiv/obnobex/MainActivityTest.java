/*
 * Robolectric tests that run MainActivity against a real ForegroundService and a local
 * StandInServer. start points Info's URLs at that server, creates the service, and makes the
 * activity's bindService receive that service's binder. Robolectric records startService calls but
 * does not deliver them, so click takes the recorded intent and hands it to onStartCommand.
 * Results from the player and lookup threads are awaited by idling the main looper in a polling
 * loop until a view or the notification reaches the expected state. After each test the service is
 * destroyed and the server stopped.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.newradio.casabertallot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Pixel colours of the logo and the two catalogue artworks; colour and the notification icon
     * checks compare against them to tell which image is shown.
     */
    private static final int LOGO = 0xFFE65100;
    private static final int QUEEN_SONG = 0xFFC62828;
    private static final int QUEEN_ALBUM = 0xFF2E7D32;

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ForegroundService service;
    private MainActivity activity;

    /** The stand-in station with these titles, the service, and MainActivity bound to it. */
    private void start(String... titles) throws Exception {
        // Port 0 lets the server pick a free port, and its url field then carries the chosen one.
        server = new StandInServer(0, titles);
        // Info's static fields are overwritten before the service and activity exist, so both read
        // this test's server addresses.
        Info.StreamUrl = server.url + "/stream";
        Info.ItunesSearchUrl = server.url + "/search";
        service = Robolectric.buildService(ForegroundService.class).create().get();
        // Without this mapping, the activity's bindService would not connect to this particular
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundService.class), service.onBind(null));
        activity = launch();
    }

    private MainActivity launch() {
        MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted onServiceConnected, so the returned activity is already bound and
        // listening.
        shadowOf(Looper.getMainLooper()).idle();
        // Its binding, not a start
        shadowOf(app).clearStartedServices();
        return launched;
    }

    @After
    public void stop() {
        service.onDestroy();
        server.stop();
    }

    /** Clicks a view, then hands the intent that the app started to the service, as the system does. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        // getNextStartedService returns the oldest recorded intent, which is why launch clears the
        // binding's entry first.
        deliver(shadowOf(app).getNextStartedService());
    }

    private void deliver(Intent intent) {
        // Flags 0 and start id 1 are passed for every intent.
        service.onStartCommand(intent, 0, 1);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 seconds; each round idles the main looper first, so
        // runOnUiThread posts from the player thread have reached the views before the condition
        // is checked.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int colour(int id) {
        // Reads the pixel at (20, 20) of the view's bitmap, which is compared with the colour
        // constants above.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getPixel(20, 20);
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.buffer)).getProgress();
    }

    private Notification notification() {
        // The notification posted under id 101, the id the first test expects for the foreground
        // notification; null once it has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private void play() throws InterruptedException {
        click(R.id.play);
        await(() -> "Stop".equals(text(R.id.play)));
    }

    @Test
    public void playStartsTheStreamInTheForeground() throws Exception {
        start();
        assertEquals(Info.StationName, text(R.id.station));
        play();
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Info.StationName, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LOGO, notification.getLargeIcon().getBitmap().getPixel(24, 24));
        assertEquals("Pause", notification.actions[0].title);
        // A growing buffer bar shows that audio bytes are actually arriving from the stream.
        await(() -> progress() > 0);
    }

    @Test
    public void notificationActionPausesAndPlays() throws Exception {
        start();
        play();
        // The saved intent behind the notification's first action is delivered as the system
        // would, and that action's title flips between Pause and Play.
        deliver(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertEquals("Play", notification().actions[0].title);
        await(() -> "Play".equals(text(R.id.play)));
        deliver(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertEquals("Pause", notification().actions[0].title);
        await(() -> "Stop".equals(text(R.id.play)));
    }

    @Test
    public void stopEndsTheStreamAndTheNotification() throws Exception {
        start();
        play();
        click(R.id.play);
        // The stop click must end the foreground state and remove notification 101, not only
        // relabel the button.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());
        await(() -> "Play".equals(text(R.id.play)));
    }

    @Test
    public void destroyDuringTheArtworkLookupLeavesNoNotification() throws Exception {
        start("Queen - Bohemian Rhapsody");
        play();
        // This title has artwork to look up, so destroying right after play checks that the lookup
        // cannot leave a notification behind.
        service.onDestroy();
        assertNull(notification());
    }

    @Test
    public void streamWithoutServerTellsTheUser() throws Exception {
        start();
        // Opening and then closing a ServerSocket yields a port with nothing listening, so the
        // connection is refused and the player reports an exception.
        try (ServerSocket closed = new ServerSocket(0)) {
            Info.StreamUrl = "http://localhost:" + closed.getLocalPort() + "/stream";
        }
        click(R.id.play);
        await(() -> "The stream could not be played".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Play", text(R.id.play));
    }

    @Test
    public void listenerAttachingWhilePlayingGetsTheState() throws Exception {
        start();
        play();
        await(() -> progress() > 0);
        // A second activity binds to the service that is already playing; right after launch
        // returns it must show Stop and a nonzero buffer.
        activity = launch();
        assertEquals("Stop", text(R.id.play));
        assertTrue(progress() > 0);
    }

    @Test
    public void nowPlayingShowsSongArt() throws Exception {
        // The server's catalogue has song art for this title, so its colour is expected in the art
        // view, the blur and the notification's large icon.
        start("Queen - Bohemian Rhapsody");
        play();
        await(() -> "Queen".equals(text(R.id.artist)));
        assertEquals("Bohemian Rhapsody", text(R.id.track));
        assertEquals(QUEEN_SONG, colour(R.id.art));
        assertEquals(QUEEN_SONG, colour(R.id.blur));
        assertEquals("Now playing: Queen - Bohemian Rhapsody", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(QUEEN_SONG, notification().getLargeIcon().getBitmap().getPixel(24, 24));
    }

    @Test
    public void nowPlayingFallsBackToAlbumArtThenLogo() throws Exception {
        // The server switches titles every five seconds; the test expects album art for the first
        // title and no art for the second, so the view falls back to the logo with an empty blur.
        start("Queen - Unknown Song", "Nobody - Nothing");
        play();
        await(() -> "Unknown Song".equals(text(R.id.track)));
        assertEquals(QUEEN_ALBUM, colour(R.id.art));
        assertEquals(QUEEN_ALBUM, colour(R.id.blur));
        await(() -> "Nothing".equals(text(R.id.track)));
        assertEquals(LOGO, colour(R.id.art));
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.blur)).getDrawable()).getBitmap());
    }

    @Test
    public void titleRules() throws Exception {
        start();
        play();
        String[][] cases = {{"Nina Simone: Feeling Good [Live]", "Nina Simone", "Feeling Good"},
                {"Queen - Bohemian Rhapsody (Remastered)", "Queen", "Bohemian Rhapsody"},
                {"Station jingle", "Station jingle", "Station jingle"}};
        for (String[] title : cases) {
            // Calls the service's metadata callback directly, bypassing the stream; the cases
            // expect a colon or dash to split artist from track, a trailing bracketed part to be
            // dropped, and a title with no separator to fill both fields.
            service.playerMetadata("StreamTitle", title[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(title[1], text(R.id.artist));
            assertEquals(title[2], text(R.id.track));
        }
    }

    @Test
    public void sendLogsMailsTheLog() throws Exception {
        start();
        // The log file goes to external storage, which must report mounted for it to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Playing first puts the service's start line into logcat, and the last assertion looks
        // for that line in the file.
        play();
        activity.findViewById(R.id.send_logs).performClick();
        // The log task runs off the main thread, so the chooser appears only after some polling.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Send Email", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
        assertEquals("Feedback info", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("VERSION_CODE: 8", send.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        File log = new File(files.get(0).getPath());
        assertEquals(Environment.getExternalStorageDirectory(), log.getParentFile());
        assertTrue(log.getName().matches("logcat_\\d+\\.txt"));
        // The file is filled asynchronously, so the test waits for content before reading it.
        await(() -> log.length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("I/ForegroundService: Received Start Foreground Intent"));
    }
}
