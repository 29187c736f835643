/*
 * Records microphone audio into an app-specific folder while running as a foreground service with
 * an ongoing notification. Each start command puts the service in the foreground and begins a
 * recording only if none has been attempted in this instance. The file name carries the task id
 * stored in the "user" preferences and the start time. Recording runs until the service is
 * destroyed, when the recorder is stopped and released.
 */
package org.zennoza.app.VoiceRecording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;

import org.zennoza.app.R;

public class RecordingService extends Service {

    /**
     * Null until the first start command. A non-null value is what blocks a second recording in
     * the same instance.
     */
    private MediaRecorder mediaRecorder;
    private File audioFile;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = createNotification();
        // Called before recording starts, so the service is in the foreground when the microphone
        // is opened. A start command while a recording runs leaves that recording going.
        startForeground(1, notification);
        if (mediaRecorder == null) {
            startRecording();
        }
        return START_STICKY;
    }


    private void startRecording() {
        try {
            // getExternalFilesDir points inside the app's own external storage, which needs no
            // storage permission and is removed with the app.
            File folder = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings");
            if (!folder.exists()) {
                folder.mkdirs();
            }


            String taskId = getSharedPreferences("user", MODE_PRIVATE).getString("taskID", "");
            Log.d("RecordingService", "TaskID: " + taskId);

            // The millisecond timestamp keeps names distinct for one task. Task "42", for example,
            // gives "recording_42_" followed by the current time.
            String fileName = "recording_" + taskId +"_"+ System.currentTimeMillis() + ".aac";
            audioFile = new File(folder, fileName);

            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, output format, encoder and its settings,
            // output file, then prepare and start. A setter called out of order throws
            // IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 96 kbit/s and a 44.1 kHz sampling rate.
            mediaRecorder.setAudioEncodingBitRate(96000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();

            Log.d("RecordingService", "Recording saved to: " + audioFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a denied microphone permission, stops the service. A recorder
            // created before the failure is still released in onDestroy.
            stopSelf();
        }
    }

    private Notification createNotification() {
        String channelId = "recording_channel";
        String channelName = "Recording Channel";

        // Notification channels exist only from Android 8. Below that the builder's priority is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Audio recording is in progress");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Log.d("NOTIF", "Creating foreground notification");
        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("\ud83c\udf99\ufe0f Recording in Progress")
                .setContentText("Audio is being recorded")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Audio is being recorded..."))
                .setSmallIcon(R.drawable.mic_on_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaRecorder != null) {
            try {
                // stop() throws when too little audio was captured or the recorder never started.
                // The exception is caught so that the recorder is still released.
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Releasing frees the microphone for other apps even when stop failed.
            mediaRecorder.release();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
