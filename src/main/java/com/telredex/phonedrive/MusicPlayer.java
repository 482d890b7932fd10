/*
 * Plays a list of audio files in a dialog built from the music_player layout. The caller fills
 * audioList and audioIndex, then showMusicPlayer inflates and wires the views. It then starts the
 * selected file unless it is already current, and starts a one-second loop that moves the seek bar
 * and elapsed time. Track changes go through playNewAudio, whose async prepare ends in onPrepared,
 * which starts playback and refreshes title, artist, album, art and duration via updatePlayerUI.
 * Finishing a track advances with wrap-around, and release frees the player when the activity
 * goes.
 */
package com.telredex.phonedrive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final MediaMetadataRetriever meta = new MediaMetadataRetriever();
    /**
     * Handler() binds to the looper of the thread that constructs this object, so the player must
     * be created on a thread with a looper, normally the UI thread, for the position loop to run
     * there.
     */
    private final Handler mHandler = new Handler();
    private Context mContect = null;
    private Activity mActivity = null;
    /**
     * The file last handed to the MediaPlayer; it is compared with the selected entry so that
     * reopening the dialog does not restart the same track.
     */
    File currentAudioFile;
    /**
     * Index into audioList of the selected track; the navigation buttons and onCompletion keep it
     * within 0..size-1 by wrapping.
     */
    int audioIndex = 0;
    List<File> audioList = new ArrayList<>();
    private SeekBar seekBar;
    private ImageButton btn_play;
    private TextView current_duration, total_duration;
    private TextView title, artist, album;
    private ImageView album_art;
    private View player;

    public MusicPlayer(Context contect, Activity activity) {
        mContect = contect;
        mActivity = activity;
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    void showMusicPlayer() {
        initMusicPlayerUI();
        // Views must be inflated first, since both paths of setMusicPlayer end up in
        // updatePlayerUI writing to them.
        setMusicPlayer();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    int currentPosition = mMediaPlayer.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    // Elapsed time is shown as mm:ss: for 125000 ms the minutes are 2 and the
                    // seconds 125 - 120 = 5, giving "02:05".
                    current_duration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                            TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))));
                }
                // Reposting itself keeps the update running every second until onCancel or release
                // removes it.
                mHandler.postDelayed(this, 1000);

            }
        };

        // When called on the UI thread this runs the first update at once; later runs come from
        // mHandler.
        mActivity.runOnUiThread(runnable);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(mContect, android.R.style.Theme_Holo_Dialog_NoActionBar));
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The position updates end with the dialog; the music plays on.
                mHandler.removeCallbacks(runnable);
            }
        });
        alertDialog.setView(player);
        // Each call inflates a new view and builds a new dialog, so the view fields always point
        // at the latest dialog.
        alertDialog.show();
    }

    /**
     * Called when the activity goes: stops the position updates and frees the player and the
     * metadata reader.
     */
    void release() {
        mHandler.removeCallbacksAndMessages(null);
        mMediaPlayer.release();
        try {
            meta.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setMusicPlayer() {
        // Precondition: audioList is non-empty and audioIndex is in range, because this entry is
        // read straight away.
        File file = audioList.get(audioIndex);
        // Paths are compared ignoring case; on a match the track keeps playing from where it is
        // and only the UI is refreshed.
        if (currentAudioFile != null && file.getPath().compareToIgnoreCase(currentAudioFile.getPath()) == 0) {
            updatePlayerUI();
        } else {
            currentAudioFile = file;
            playNewAudio();
        }
    }

    private void initMusicPlayerUI() {
        LayoutInflater inflater = LayoutInflater.from(mContect);
        // Inflated with no parent because setView places the view into the AlertDialog.
        player = inflater.inflate(R.layout.music_player, null);
        player.findViewById(R.id.icon);
        btn_play = player.findViewById(R.id.btn_play);
        ImageButton btn_rev = player.findViewById(R.id.btn_rev);
        ImageButton btn_forward = player.findViewById(R.id.btn_forward);
        current_duration = player.findViewById(R.id.current_duration);
        total_duration = player.findViewById(R.id.total_duration);
        seekBar = player.findViewById(R.id.seek);
        title = player.findViewById(R.id.title);
        album = player.findViewById(R.id.album);
        artist = player.findViewById(R.id.artist);
        album_art = player.findViewById(R.id.album_art);

        // listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the loop's own setProgress calls, so only user drags seek.
                // Progress is in milliseconds because updatePlayerUI sets the maximum to the track
                // duration.
                if (mMediaPlayer != null && fromUser) {
                    mMediaPlayer.seekTo(progress);
                    current_duration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(progress),
                            TimeUnit.MILLISECONDS.toSeconds(progress) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    btn_play.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    mMediaPlayer.start();
                    btn_play.setImageResource(android.R.drawable.ic_media_pause);
                }
            }
        });

        btn_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps to the first track after the last: with three files, index 2 goes to 0.
                if (audioIndex < audioList.size() - 1) {
                    audioIndex++;
                } else {
                    audioIndex = 0;
                }
                currentAudioFile = audioList.get(audioIndex);
                playNewAudio();
            }
        });

        btn_rev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioIndex > 0) {
                    audioIndex--;
                } else {
                    // Wraps to the last track before the first: with three files, index 0 goes to
                    // 2.
                    audioIndex = audioList.size() - 1;
                }
                currentAudioFile = audioList.get(audioIndex);
                playNewAudio();
            }
        });
    }

    private boolean playNewAudio() {
        try {
            // reset returns the player to the idle state, where setDataSource is allowed, whatever
            // the previous track was doing.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(currentAudioFile.getPath());
            // Prepares asynchronously; playback starts later in onPrepared, not here.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(mContect, "Invalid music file", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            // On a bad path or unsupported file the old track has already been reset, so nothing
            // plays and a toast is shown.
            return false;
        }
        return true;
    }

    private void updatePlayerUI() {

        if (mMediaPlayer.isPlaying()) {
            btn_play.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            btn_play.setImageResource(android.R.drawable.ic_media_play);
        }

        meta.setDataSource(currentAudioFile.getPath());
        byte[] art = meta.getEmbeddedPicture();
        String title_extract = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist_extract = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album_extract = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

        // Artist and album are cleared and hidden first so values from the previous track never
        // remain. They come back only when a title exists and the field has text.
        this.artist.setText("");
        this.album.setText("");
        this.artist.setVisibility(View.GONE);
        this.album.setVisibility(View.GONE);

        if (title_extract != null && !title_extract.isEmpty()) {
            this.title.setText(title_extract);

            if (artist_extract != null && !artist_extract.isEmpty()) {
                this.artist.setText(artist_extract);
                this.artist.setVisibility(View.VISIBLE);
            }
            if (album_extract != null && !album_extract.isEmpty()) {
                this.album.setText(album_extract);
                this.album.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a title the file name is shown, and artist and album stay hidden.
            this.title.setText(currentAudioFile.getName());
        }
        if (art != null) {
            this.album_art.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.length));
        } else
            this.album_art.setImageResource(R.drawable.artwork_full);

        // getDuration is in milliseconds, so using it as the seek bar maximum makes progress
        // values map directly to seekTo positions.
        int duration = mMediaPlayer.getDuration();
        seekBar.setMax(duration);
        total_duration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
    }


    @Override
    public void onPrepared(MediaPlayer mp) {

        // Starting before the refresh lets updatePlayerUI see a playing player and show the pause
        // icon.
        mMediaPlayer.start();
        updatePlayerUI();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Same wrap-around as the forward button, so the list repeats endlessly.
        if (audioIndex < audioList.size() - 1) {
            audioIndex++;
        } else {
            audioIndex = 0;
        }

        currentAudioFile = audioList.get(audioIndex);
        playNewAudio();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, which makes MediaPlayer call onCompletion
        // and move on to the next track.
        return false;
    }
}
