/*
 * Records microphone audio to a timestamped .m4a file, lets the user play it back, and then either
 * discards the file or returns its path to the caller. Each button listener sets which buttons are
 * visible and starts or stops the matching media object, so the screen moves from record, to stop,
 * to play, discard or save. The recorder, player, audioPath and recordingStopped fields are shared
 * by all the listeners and lifecycle methods. One repeating Handler runnable shows the time
 * elapsed since startTime; every start call re-arms it and every stop call cancels it.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@TargetApi(10)
public class RecordAudioActivity extends BaseActivity {

    public static final String logTag = LogUtils.makeLogTag(RecordAudioActivity.class);
    /**
     * Key of the result extra that carries the saved file's absolute path back to the calling
     * activity.
     */
    public static final String AUDIO_PATH = "audioPath";
    /**
     * Passed to MediaRecorder.setMaxDuration; when the limit is hit, infoListener stops the
     * recording as if the user had tapped stop.
     */
    public static final int MAX_RECORDING_MILLISECONDS = 120000; // 2 minutes
    /**
     * Milliseconds between timer ticks; timerRunnable also divides by it to get the tenths digit.
     */
    public static final int TIMER_UPDATE_INTERVAL = 100; // Update every 10th of a second
    /**
     * Wall-clock millis at which the current recording or playback began; timerRunnable subtracts
     * it from the current time.
     */
    private long startTime;
    /**
     * False while a recording is live, true once it has ended; the stop listener uses it to choose
     * between ending the recording and ending playback.
     */
    private boolean recordingStopped = false;

    private Button recordButton = null;
    private MediaRecorder recorder = null;

    private Button playButton = null;
    private MediaPlayer player = null;
    private Button stopButton = null;

    private TextView discardView = null;
    private TextView saveView = null;

    private TextView timerView = null;

    /**
     * Null before the first recording and after a discard; otherwise it names the file that back
     * or discard delete and that save returns.
     */
    private String audioPath = null;

    private Handler handler = new Handler();

    private String buildAudioFilePath() {
        // The name holds the local time to the second, so two recordings started within the same
        // second would share one path.
        String audioFileName = "Audio_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                                                  .format(new Date()) + ".m4a";

        // A null type asks for the app's root external files directory rather than a typed
        // subfolder.
        return getExternalFilesDir(null).getAbsolutePath() + "/" + audioFileName;
    }

    /**
     * Plays the file at audioPath from the start; completionListener later restores the buttons
     * and releases the player. On IOException it only logs, so the timer does not start.
     */
    private void startPlayback() {
        player = new MediaPlayer();
        try {
            player.setDataSource(audioPath);
            player.prepare();
            player.start();
            player.setOnCompletionListener(completionListener);
            startTimer();
        } catch (IOException e) {
            LogUtils.LOGV(logTag, "prepare() failed");
        }
    }

    /**
     * Builds a new recorder for a new file: MPEG-4 container, AAC at 44.1 kHz, 96 kbps, two
     * channels. MediaRecorder needs the source and output format set before the encoder and its
     * other settings, and all of them before prepare.
     */
    private void startRecording() {
        recordingStopped = false;

        audioPath = buildAudioFilePath();

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(audioPath);
        recorder.setMaxDuration(MAX_RECORDING_MILLISECONDS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setAudioChannels(2);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        try {
            recorder.prepare();
        } catch (IOException e) {
            LogUtils.LOGV(logTag, "prepare() failed");
            // An unprepared recorder can't start, so it is released and the screen goes back to
            // the record button.
            recorder.release();
            recorder = null;
            discardClickListener.onClick(discardView);
            return;
        }

        // The timer starts only after recording has begun, so the display counts from the real
        // start.
        recorder.start();
        startTimer();
    }

    /**
     * Removing any queued tick first keeps exactly one runnable in the queue; otherwise each
     * repost chain would keep running and the text would update twice as often.
     */
    private void startTimer() {
        startTime = System.currentTimeMillis();
        handler.removeCallbacks(timerRunnable);
        handler.postDelayed(timerRunnable, TIMER_UPDATE_INTERVAL);
    }

    /**
     * Leaves the player alone when none exists, so discard can call it after a recording with
     * nothing playing.
     */
    private void stopPlayback() {
        cancelTimer();

        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Expects a live recorder; setting recordingStopped makes the next stop tap end playback
     * instead.
     */
    private void stopRecording() {
        cancelTimer();

        recorder.stop();
        recorder.reset();
        recorder.release();
        recordingStopped = true;
        recorder = null;
    }

    private void cancelTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onBackPressed() {
        // Delete audio file if exists and back button pressed
        if (audioPath != null) {
            // Deleting here means an unsaved recording leaves no file behind when the user backs
            // out.
            File file = new File(audioPath);
            file.delete();
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unlockOrientation in onPause.
        UIUtils.lockOrientation(this);
        setContentView(R.layout.activity_record_audio);

        // UI Setup
        recordButton = (Button)findViewById(R.id.record_recordBtn);
        playButton = (Button)findViewById(R.id.record_playBtn);
        stopButton = (Button)findViewById(R.id.record_stopBtn);
        discardView = (TextView)findViewById(R.id.record_discardBtn);
        saveView = (TextView)findViewById(R.id.record_saveBtn);

        timerView = (TextView)findViewById(R.id.record_timerText);

        // Rendering behavior
        recordButton.setOnClickListener(recordClickListener);
        playButton.setOnClickListener(playClickListener);
        stopButton.setOnClickListener(stopClickListener);
        discardView.setOnClickListener(discardClickListener);
        saveView.setOnClickListener(saveClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen releases any recorder and player, which frees the microphone and
        // decoder. The stop button then ends no recording.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            recordingStopped = true;
        }

        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }

        UIUtils.unlockOrientation(this);
    }

    @Override
    public void onDestroy() {
        // The timer reposts itself until cancelled, so it ends with the screen.
        cancelTimer();
        super.onDestroy();
    }

    /**
     * While recording, only the stop button is offered.
     */
    View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            discardView.setVisibility(View.GONE);
            saveView.setVisibility(View.GONE);

            startRecording();
        }
    };

    /**
     * During playback the user can stop, discard or save.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            discardView.setVisibility(View.VISIBLE);
            saveView.setVisibility(View.VISIBLE);

            startPlayback();
        }
    };

    /**
     * After either kind of stop, the user can play, discard or save.
     */
    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            discardView.setVisibility(View.VISIBLE);
            saveView.setVisibility(View.VISIBLE);

            // recordingStopped is false only between startRecording and the first stop, so this
            // branch ends a live recording.
            if (!recordingStopped) {
                stopRecording();
            } else {
                stopPlayback();
            }
        }
    };

    /**
     * Returns the screen to its first state: playback and timer stopped, display at zero, file
     * deleted and path cleared.
     */
    View.OnClickListener discardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlayback();
            timerView.setText("0:00.0");

            if (audioPath != null) {
                File file = new File(audioPath);
                file.delete();
                audioPath = null;
            }

            recordButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            discardView.setVisibility(View.GONE);
            saveView.setVisibility(View.GONE);
        }
    };

    /**
     * Hands audioPath back with RESULT_OK and closes the screen without deleting the file.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra(AUDIO_PATH, audioPath);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Runs when playback reaches the end; it shows the same buttons as a manual stop and then
     * releases the player.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            discardView.setVisibility(View.VISIBLE);
            saveView.setVisibility(View.VISIBLE);

            stopPlayback();
        }
    };

    MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int i, int i2) {
            // Only shows the two error codes; the recorder and timer are left as they are.
            Toast.makeText(RecordAudioActivity.this, "Error: " + i + ", " + i2, Toast.LENGTH_SHORT).show();
        }
    };

    MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            // Only the max-duration notice is handled; other info codes are ignored.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                Toast.makeText(RecordAudioActivity.this, "Max recording length reached", Toast.LENGTH_SHORT).show();

                recordButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                discardView.setVisibility(View.VISIBLE);
                saveView.setVisibility(View.VISIBLE);

                stopRecording();
            }
        }
    };

    /**
     * Shows elapsed time as m:ss.t. For example, mills = 75340 gives 1 minute, 75 - 60 = 15
     * seconds and tenths (75340 / 100) % 10 = 3, so "1:15.3".
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            int mills = (int)(System.currentTimeMillis() - startTime);
            String mins = String.format("%d:%02d.%d",
                    TimeUnit.MILLISECONDS.toMinutes(mills),
                    TimeUnit.MILLISECONDS.toSeconds(mills) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mills)),
                    (mills/TIMER_UPDATE_INTERVAL) % 10);

            timerView.setText(mins);

            // Reposts itself on every run, so only cancelTimer ends the updates.
            handler.postDelayed(timerRunnable, TIMER_UPDATE_INTERVAL);
        }
    };
}
