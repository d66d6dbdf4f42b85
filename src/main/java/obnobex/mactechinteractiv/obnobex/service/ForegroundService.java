/*
 * Keeps a radio stream playing in a foreground service that shows an ongoing notification with id
 * 101, whose one button toggles play and pause. Start, toggle and stop requests arrive as intent
 * actions in onStartCommand, which drives MultiPlayer through playMusic and stopMusic. The player
 * reports back through the PlayerCallback methods. Those callbacks cache the run flag, the buffer
 * levels and the latest stream title with its artwork, update the notification, and pass each
 * change to one optional listener. broadcastCurrentState replays the cached state so a listener
 * that binds late can catch up. The start action must come first, because it stores the stream URL
 * and creates the notification builder that later steps reuse.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.newradio.casabertallot.R;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.util.concurrent.TimeUnit;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;

public class ForegroundService extends Service implements PlayerCallback {
    /**
     * Receives the service's changes; the status string is one of
     * FOREGROUND_SERVICE_PLAYER_STARTED, FOREGROUND_SERVICE_PLAYER_STOPPED or
     * FOREGROUND_SERVICE_PLAYER_EXCEPTION.
     */
    public static interface OnForegroundServiceListener {
        public void onPlayerStatusChanged(String action);

        public void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

        public void onPlayerMetadataChanged(String artist, String track, Bitmap largeSongArt, Bitmap blurLargeSongArt, Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt);
    }

    /**
     * Returned by onBind, so a client in the same process can call getService and then attach its
     * listener.
     */
    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    private static final String TAG = ForegroundService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    private OnForegroundServiceListener mListener;

    private MultiPlayer mMultiPlayer;

    private boolean mIsPlaying;
    private int mAudioBufferSizeMs;
    private int mAudioBufferCapacityMs;
    /**
     * Read by the play/pause toggle and written both by playMusic/stopMusic and by the player
     * callbacks, so it is volatile to make each write visible to every thread.
     */
    private volatile boolean mIsRunning;

    /**
     * The last StreamTitle key and raw value; broadcastCurrentState replays metadata only once
     * both are non-empty.
     */
    private String mKey;
    private String mValue;

    /**
     * Built by the start action and by each toggle, then amended in place by playerMetadata.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    private String mUrl;

    private String mTrack;

    private String mArtist;
    private Bitmap mLargeAlbumArt;
    private Bitmap mLargeSongArt;
    private Bitmap mBlurLargeSongArt;
    private Bitmap mBlurLargeAlbumArt;

    @Override
    public void onCreate() {
        super.onCreate();
        // One player for the service's whole lifetime, with this service as the receiver of its
        // callbacks.
        mMultiPlayer = new MultiPlayer(this, 2000, 700);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The notification button sends FOREGROUND_SERVICE_PLAYER_ACTION back to this service, and
        // onStartCommand treats it as the play/pause toggle; tapping the notification body opens
        // MainActivity.
        Intent playerIntent = new Intent(this, ForegroundService.class);
        playerIntent.setAction("FOREGROUND_SERVICE_PLAYER_ACTION");
        PendingIntent playerPendingIntent = PendingIntent.getService(this, 0, playerIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        // A START_STICKY restart can deliver a null intent; nothing happens then until a new
        // command arrives.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "FOREGROUND_SERVICE_START_SERVICE":
                    Log.i(TAG, "Received Start Foreground Intent ");

                    // The URL is kept so that the toggle can resume the same stream later.
                    mUrl = intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM");
                    playMusic(mUrl);

                    mNotificationBuilder = new NotificationCompat.Builder(this)
                            .setContentTitle(Info.StationName)
                            .setTicker(Info.StationName)
                            .setContentText(Info.StationName)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .addAction(android.R.drawable.ic_media_pause, "Pause", playerPendingIntent);
                    // Every later notify and cancel in this class uses the same id 101, so each
                    // update replaces this notification.
                    startForeground(101,
                            mNotificationBuilder.build());
                    break;

                case "FOREGROUND_SERVICE_PLAYER_ACTION":
                    Log.i(TAG, "Clicked Play/Pause");
                    // playMusic sets the flag before the player has connected, so a second tap
                    // during connecting already counts as running and stops playback.
                    if (this.mIsRunning) {
                        stopMusic();
                        // The builder is rebuilt from scratch, so the button turns into Play and
                        // the text goes back to the station name, which drops any track text.
                        mNotificationBuilder = new NotificationCompat.Builder(this)
                                .setContentTitle(Info.StationName)
                                .setTicker(Info.StationName)
                                .setContentText(Info.StationName)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(android.R.drawable.ic_media_play, "Play", playerPendingIntent);
                        mNotificationManager.notify(101, mNotificationBuilder.build());
                    } else {
                        playMusic(mUrl);
                        mNotificationBuilder = new NotificationCompat.Builder(this)
                                .setContentTitle(Info.StationName)
                                .setTicker(Info.StationName)
                                .setContentText(Info.StationName)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(android.R.drawable.ic_media_pause, "Pause", playerPendingIntent);
                        mNotificationManager.notify(101, mNotificationBuilder.build());
                    }
                    break;

                case "FOREGROUND_SERVICE_STOP_SERVICE":
                    Log.i(TAG, "Received Stop Foreground Intent");
                    // Playback stops before the notification is removed and the service ends;
                    // onDestroy then stops the player again and tells the listener it stopped.
                    stopMusic();
                    stopForeground(true);
                    stopSelf();
                    mNotificationManager.cancel(101);
                    break;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "In onDestroy");
        stopForeground(true);

        stopMusic();

        // Lets a bound listener learn that playback ended along with the service.
        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void playerStarted() {
        Log.d(TAG, "playerStarted");
        // Confirms the flag that playMusic already set.
        this.mIsRunning = true;
        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STARTED");
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        Log.d(TAG, "playerPCMFeedBuffer");
        // Cached for broadcastCurrentState and also forwarded to the listener.
        this.mIsPlaying = isPlaying;
        this.mAudioBufferSizeMs = audioBufferSizeMs;
        this.mAudioBufferCapacityMs = audioBufferCapacityMs;
        if (mListener != null)
            mListener.onPlayerPCMFeedBufferChanged(this.mIsPlaying, this.mAudioBufferSizeMs, this.mAudioBufferCapacityMs);
    }

    @Override
    public void playerStopped(int i) {
        Log.d(TAG, "playerStopped");
        this.mIsRunning = false;
        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
    }

    @Override
    public void playerException(Throwable throwable) {
        Log.d(TAG, "playerException");
        // An error clears the flag just as a stop does, so the next toggle plays again instead of
        // stopping.
        this.mIsRunning = false;
        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_EXCEPTION");
    }

    /***
     * New metadata has been extracted from the stream
     */
    @Override
    public void playerMetadata(String key, String value) {
        Log.d(TAG, "playerMetadata: key = " + key + ", value = " + value);
        // Only StreamTitle is handled; any other key is only logged.
        if ("StreamTitle".equals(key)) {
            this.mKey = key;
            this.mValue = value;

            // For example, "Artist - Song (Live)" splits into artist "Artist" and track "Song".
            this.mArtist = getArtistFromAAC(mValue);
            this.mTrack = getTrackFromAAC(mValue);

            Log.d(TAG, "playerMetadata: artist = " + mArtist + ", track = " + mTrack);

            // Look up artwork on iTunes
            String searchString = mArtist + " " + mTrack;
            MIItunesScraper itunesLargeAlbumArtSong = new MIItunesScraper(searchString, "song");
            try {
                // Blocks the calling thread for two seconds before the song result is read.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mLargeSongArt = itunesLargeAlbumArtSong.getiTunesLargeAlbumArt();

            Log.d(TAG, "playerMetadata: largeAlbumArt song = " + mLargeSongArt);

            // Song art wins: album art is cleared so that the block below keeps the song icon.
            if (mLargeSongArt != null) {
                mLargeAlbumArt = null;
                mBlurLargeSongArt = MIFastBlur.doBlur(mLargeSongArt, 40, false);
                mNotificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(mLargeSongArt, 100, 100, false));

            } else {
                // Album art is looked up only when no song art was found.
                MIItunesScraper itunesLargeAlbumArtAlbum = new MIItunesScraper(searchString, "album");
                mLargeAlbumArt = itunesLargeAlbumArtAlbum.getiTunesLargeAlbumArt();

                Log.d(TAG, "playerMetadata: largeAlbumArt album = " + mLargeAlbumArt);

                mBlurLargeSongArt = null;
            }

            // The setContentText call below replaces this text before the notification is built.
            mNotificationBuilder.setContentText(mArtist + " - " + mTrack);
            if (mLargeAlbumArt != null) {
                mBlurLargeAlbumArt = MIFastBlur.doBlur(mLargeAlbumArt, 40, false);
                mNotificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(mLargeAlbumArt, 100, 100, false));
            } else if (mLargeSongArt == null) {
                mBlurLargeAlbumArt = null;
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
                mNotificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 100, 100, false));
            }

            // The shown text is the raw title, not the split artist and track.
            mNotificationBuilder.setContentText("Now playing: " + mValue).setWhen(0);
            // Not after a stop during the lookup, which has posted or cancelled 101 already
            if (mIsRunning) mNotificationManager.notify(101, mNotificationBuilder.build());

            if (mListener != null)
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
        }
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {
        Log.d(TAG, "playerAudioTrackCreated");
    }

    /**
     * Status is always sent; buffer levels only while running and playing with both sizes
     * non-zero; metadata only after a StreamTitle has arrived.
     */
    public void broadcastCurrentState() {
        if (mListener != null) {
            mListener.onPlayerStatusChanged(this.mIsRunning ? "FOREGROUND_SERVICE_PLAYER_STARTED"
                    : "FOREGROUND_SERVICE_PLAYER_STOPPED");
            if (this.mIsRunning && this.mIsPlaying && (this.mAudioBufferSizeMs != 0) && (this.mAudioBufferCapacityMs != 0))
                mListener.onPlayerPCMFeedBufferChanged(true, this.mAudioBufferSizeMs, this.mAudioBufferCapacityMs);

            if (!TextUtils.isEmpty(mKey) && !TextUtils.isEmpty(mValue))
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
        }
    }

    private void playMusic(String url) {
        // Set before the asynchronous start so the toggle sees the stream as running right away;
        // playerStarted confirms it later.
        mIsRunning = true;
        mMultiPlayer.playAsync(url);
    }

    private void stopMusic() {
        mIsRunning = false;
        mMultiPlayer.stop();
    }

    /**
     * Splits at the first "-" and falls back to ":" when there is no "-" or it comes first. With
     * neither, the whole trimmed string is the artist, so "Artist: Song" gives "Artist" and "Solo"
     * gives "Solo".
     */
    private String getArtistFromAAC(String aStationString) {
        int pos = aStationString.indexOf("-");
        if (pos <= 0) pos = aStationString.indexOf(":");
        if (pos > 0) return aStationString.substring(0, pos).trim();
        return aStationString.trim();
    }

    private String getTrackFromAAC(String aStationString) {
        // pos is the index just past the first "-", or just past the first ":" when there is no
        // "-". With neither it is 0, and the whole string becomes the track.
        int pos = aStationString.indexOf("-") + 1;
        if (pos <= 0) pos = aStationString.indexOf(":") + 1;
        String withoutArtist = pos > 0 ? aStationString.substring(pos) : aStationString;

        // Cut off a trailing "(...)" or "[...]" part after the artist separator
        int parenPos = aStationString.indexOf("(", pos);
        String withoutParens = parenPos > 0 ? aStationString.substring(pos, parenPos) : withoutArtist;

        int bracketPos = aStationString.indexOf("[", pos);
        // A "[" cuts instead when no "(" follows the separator or the "[" comes before it; for
        // example, "A - B [x] (y)" gives substring(3, 6), which trims to "B".
        return (bracketPos > 0 && (parenPos <= 0 || bracketPos < parenPos) ? aStationString.substring(pos, bracketPos) : withoutParens).trim();
    }

    private Bitmap blurBitmap(Bitmap image) {
        Bitmap bmOut = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bmOut).drawBitmap(image, 0, 0, null);
        return bmOut;
    }

    /**
     * Only one listener is held, so a new one replaces the old; null detaches it, and every call
     * site checks for null.
     */
    public void setOnForegroundServiceListener(OnForegroundServiceListener mListener) {
        this.mListener = mListener;
    }
}
