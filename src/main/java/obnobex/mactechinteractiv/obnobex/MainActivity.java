/*
 * Drives ForegroundService from the screen and shows what it reports. On create the activity binds
 * to the service, registers itself as the listener and asks for the current state. A click sends a
 * start or stop intent through startService. The status, buffer and metadata callbacks come back
 * on the player's thread and update the button, bar, text and art. On destroy the listener is
 * cleared before unbinding.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.newradio.casabertallot.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;
import obnobex.mactechinteractiv.obnobex.service.LogcatAsyncTask;

/**
 * Shows the station and what it plays, and starts and stops ForegroundService. The service calls
 * the listener methods on the player's thread, so they change the views on the UI thread.
 */
public class MainActivity extends Activity implements ServiceConnection, ForegroundService.OnForegroundServiceListener {
    private ForegroundService mService;
    /**
     * Set only from onPlayerStatusChanged and read by onPlayClick to choose the next intent; any
     * action other than FOREGROUND_SERVICE_PLAYER_STARTED, an exception included, makes it false.
     */
    private boolean mIsPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.station)).setText(Info.StationName);
        // BIND_AUTO_CREATE creates the service if needed; playback starts only through the intent
        // that onPlayClick sends.
        bindService(new Intent(this, ForegroundService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so the service stops calling into an activity that is going away; mService
        // is still null if the connection never came up.
        if (mService != null) mService.setOnForegroundServiceListener(null);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = ((ForegroundService.LocalBinder) binder).getService();
        mService.setOnForegroundServiceListener(this);
        // Reports the service's current state to the listener just set, so an activity created
        // during playback starts in step with it.
        mService.broadcastCurrentState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    public void onPlayClick(View view) {
        Intent intent = new Intent(this, ForegroundService.class);
        if (mIsPlaying) {
            intent.setAction("FOREGROUND_SERVICE_STOP_SERVICE");
        } else {
            intent.setAction("FOREGROUND_SERVICE_START_SERVICE");
            // Only a start carries the stream URL; Info.StreamUrl is read at click time, so a
            // change to it applies to the next start.
            intent.putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", Info.StreamUrl);
        }
        // Goes through startService, not mService, so a click works even before the binding has
        // connected.
        startService(intent);
    }

    public void onSendLogsClick(View view) {
        new LogcatAsyncTask(this).execute();
    }

    @Override
    public void onPlayerStatusChanged(String action) {
        runOnUiThread(() -> {
            // Each status callback both sets the flag and relabels the button, so the label always
            // matches what the next click will send.
            mIsPlaying = "FOREGROUND_SERVICE_PLAYER_STARTED".equals(action);
            ((Button) findViewById(R.id.play)).setText(mIsPlaying ? "Stop" : "Play");
            if ("FOREGROUND_SERVICE_PLAYER_EXCEPTION".equals(action))
                Toast.makeText(this, "The stream could not be played", Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        runOnUiThread(() -> {
            ProgressBar buffer = findViewById(R.id.buffer);
            buffer.setMax(audioBufferCapacityMs);
            buffer.setProgress(audioBufferSizeMs);
        });
    }

    @Override
    public void onPlayerMetadataChanged(String artist, String track, Bitmap largeSongArt, Bitmap blurLargeSongArt, Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt) {
        runOnUiThread(() -> {
            ((TextView) findViewById(R.id.artist)).setText(artist);
            ((TextView) findViewById(R.id.track)).setText(track);
            ImageView art = findViewById(R.id.art);
            // Song art is preferred, then album art, then the bundled logo; the blurred view
            // follows the same order but gets a null bitmap when neither blurred image exists.
            if (largeSongArt != null) art.setImageBitmap(largeSongArt);
            else if (largeAlbumArt != null) art.setImageBitmap(largeAlbumArt);
            else art.setImageResource(R.drawable.radio_logo);
            ((ImageView) findViewById(R.id.blur)).setImageBitmap(blurLargeSongArt != null ? blurLargeSongArt : blurLargeAlbumArt);
        });
    }
}
