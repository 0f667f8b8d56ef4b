/*
 * Intents with the PLAY, REMOTE, TOGGLE, NEXT and PREVIOUS actions drive playback, while the
 * activity binds through LocalBinder and reads the public state fields and getters directly. Each
 * new source goes through open(), which releases the old MediaPlayer, picks a data source and
 * prepares it asynchronously. The prepared listener then starts playback if autoplay is still set,
 * completion moves on to the next queued track, and any error ends in fail(), which leaves a
 * message in error. The flags preparing and prepared, together with player, describe the one live
 * player: prepared is true only while player is non-null. Every command ends by refreshing the
 * foreground notification from title() and subtitle().
 */
package llc.falconai.wave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a queue of catalog tracks, or one stream of the station server, with Android's MediaPlayer,
 * in the foreground with a notification.
 */
public final class RadioService extends Service {
    private static final String CHANNEL = "playback";
    /**
     * The same id is used for startForeground and for the notify() call at track change, so the
     * second call replaces the first notification.
     */
    private static final int NOTIFICATION = 1;

    private final LocalBinder binder = new LocalBinder();
    /**
     * Runs on the main looper, so the sleep timer's pause happens on the same thread as the
     * playback callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The sleep timer's stop. */
    private final Runnable sleepStop = () -> pause(true);
    /**
     * Catalog track ids, in play order; index points into this list.
     */
    private ArrayList<String> queue = new ArrayList<>();
    private int index;
    /**
     * Used only while remote is true.
     */
    private String remoteTitle = "";
    private String remoteUrl = "";
    private MediaPlayer player;
    private boolean preparing;
    private boolean prepared;
    /** Whether the player starts once it is prepared; a pause while loading clears it. */
    private boolean autoplay;

    /**
     * Null while a server stream plays or before anything has been chosen; title() and subtitle()
     * fall back to the remote or idle texts.
     */
    Catalog.Track current;
    boolean remote;
    boolean live;
    /**
     * Empty unless the last open failed; open() clears it again.
     */
    String error = "";

    public final class LocalBinder extends Binder {
        RadioService service() {
            return RadioService.this;
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Воспроизведение", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a missing action into "null", which reaches default; switching on a
        // null String would throw NullPointerException.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            case "llc.falconai.wave.PLAY":
                ArrayList<String> ids = intent.getStringArrayListExtra("ids");
                if (ids != null && !ids.isEmpty()) {
                    // A PLAY without ids, or with an empty list, keeps the old queue and changes
                    // nothing.
                    queue = ids;
                    play(intent.getIntExtra("index", 0));
                }
                break;
            case "llc.falconai.wave.REMOTE":
                current = null;
                remote = true;
                live = intent.getBooleanExtra("live", false);
                remoteTitle = String.valueOf(intent.getStringExtra("title"));
                remoteUrl = String.valueOf(intent.getStringExtra("url"));
                // The stream URL is used as given; source() hands it straight to setDataSource
                // when current is null.
                open();
                break;
            case "llc.falconai.wave.TOGGLE":
                // Loading counts as playing, so a tap during preparation clears autoplay and the
                // track never starts by itself.
                if (playing() || loading()) pause(false);
                else resume();
                break;
            case "llc.falconai.wave.NEXT":
                skip(1);
                break;
            case "llc.falconai.wave.PREVIOUS":
                skip(-1);
                break;
            default:
                break;
        }
        // Every start may have come by startForegroundService, which requires this call.
        startForeground(NOTIFICATION, notification());
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Removing the callback keeps a pending sleep timer from running pause() after the player
        // is released.
        handler.removeCallbacks(sleepStop);
        release();
        super.onDestroy();
    }

    boolean loading() {
        return preparing && autoplay;
    }

    boolean playing() {
        return prepared && player.isPlaying();
    }

    /**
     * Pauses playback. stop is the sleep timer's stop: it also leaves the foreground and removes
     * the notification.
     */
    void pause(boolean stop) {
        // Cleared even when nothing is playing yet, so a prepare that finishes later does not
        // start playback.
        autoplay = false;
        if (playing()) player.pause();
        if (stop) stopForeground(STOP_FOREGROUND_REMOVE);
    }

    String title() {
        if (current != null) return current.title;
        return remote ? remoteTitle : "Выберите свою волну";
    }

    String subtitle() {
        // index is 0-based, so the third row of five reads as 3 of 5.
        if (current != null) return current.artist + " · " + (index + 1) + " из " + queue.size();
        if (remote) return live ? "Прямой эфир сервера станции" : "Выпуск сервера станции";
        return "35 треков · 7 подборок";
    }

    int position() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    int duration() {
        // A live stream reports 0, and an unknown length of -1 from MediaPlayer is clamped to 0.
        return prepared && !live ? Math.max(0, player.getDuration()) : 0;
    }

    void seek(int ms) {
        if (prepared && !live) player.seekTo(ms);
    }

    /** Stops playback after that many minutes; 0 cancels the timer. */
    void sleep(int minutes) {
        // Only one timer is ever pending: each call first drops the previous one.
        handler.removeCallbacks(sleepStop);
        // Multiplied as long, so 15 minutes becomes 900000 ms without int overflow.
        if (minutes > 0) handler.postDelayed(sleepStop, minutes * 60_000L);
    }

    /**
     * Not prepared means an earlier open failed or is still loading, so the same track or stream
     * is opened again; with neither a track nor a stream, nothing happens.
     */
    private void resume() {
        if (prepared) {
            autoplay = true;
            player.start();
        } else if (current != null) {
            play(index);
        } else if (remote) {
            open();
        }
    }

    /** Moves through the queue by step; the queue wraps at both ends. */
    private void skip(int step) {
        // An empty queue is ignored, because floorMod by zero in play() would throw.
        if (!queue.isEmpty()) play(index + step);
    }

    private void play(int position) {
        // floorMod wraps in both directions: with 5 tracks, 4+1 gives 0 and 0-1 gives 4.
        index = Math.floorMod(position, queue.size());
        // The catalog returns null for an unknown id.
        current = Catalog.get(this).track(queue.get(index));
        remote = false;
        live = false;
        open();
    }

    private void open() {
        // Only one MediaPlayer exists at a time; the old one is released before its replacement is
        // built.
        release();
        error = "";
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Runs after prepareAsync finishes; autoplay is read here, so a pause during loading wins.
        player.setOnPreparedListener(mp -> {
            preparing = false;
            prepared = true;
            if (autoplay) mp.start();
        });
        // At the end of a track the next one plays and the notification names it; a stream simply ends.
        player.setOnCompletionListener(mp -> {
            // Moves to the next track, wrapping to the first after the last.
            if (current != null) {
                skip(1);
                getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            fail();
            return true;
        });
        // preparing and autoplay are set only once a source has been accepted; a throwing
        // setDataSource goes to fail() instead.
        try {
            source(player);
            preparing = true;
            autoplay = true;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** A saved file first, then the bundled asset, else the track's original address. */
    private void source(MediaPlayer player) throws IOException {
        if (current == null) {
            player.setDataSource(remoteUrl);
            return;
        }
        // Saved downloads live under files/audio/<id>.mp3, the same path that the offline download
        // writes.
        File file = new File(getFilesDir(), "audio/" + current.id + ".mp3");
        if (file.isFile()) {
            player.setDataSource(file.getPath());
            return;
        }
        // openFd throws FileNotFoundException when the asset is missing; only that case falls
        // through, and the try-with-resources closes the descriptor after setDataSource.
        try (AssetFileDescriptor asset = getAssets().openFd("audio/" + current.id + ".mp3")) {
            player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return;
        } catch (FileNotFoundException notBundled) {
            // Falls through to the network.
        }
        // Reached only when neither a saved file nor a bundled asset exists.
        player.setDataSource(current.originalUrl);
    }

    private void fail() {
        release();
        // The message depends on whether a server stream or a catalog track failed.
        error = remote ? "Поток недоступен. Проверьте адрес сервера." : "Не удалось загрузить запись. Проверьте интернет.";
    }

    private void release() {
        // After this, prepared is false, so playing(), position(), duration() and seek() never
        // touch a null player.
        if (player != null) player.release();
        player = null;
        preparing = false;
        prepared = false;
    }

    private Notification notification() {
        // The tap target opens MainActivity; FLAG_IMMUTABLE is required for PendingIntents on
        // recent Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title())
                .setContentText(subtitle())
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }
}
