/*
 * Runs screen recording as an Android service. A start request builds, on a worker thread, a media
 * projection from the capture permission result, a MediaRecorder writing MPEG-4 to a file, and a
 * virtual display that mirrors the screen into the recorder's input surface. Those three objects
 * are shared state that cleanup() releases and nulls before it notifies the task-status listener
 * and stops the service. Stop, discard, recorder errors and a projection stop each end in
 * cleanup(). Callers bind through the binder, set listeners, then start; pause, resume, stop and
 * discard act on the recorder that start created.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;
import java.io.IOException;

public class ScreenRecordingService extends Service {
    private final String TAG = "ScreenRecordingService";
    private final String NOTIFICATION_CHANNEL_ID = "Screen Recording Service Channel Id";
    private final String NOTIFICATION_CHANNEL_NAME = "Screen Recording Service Channel";
    private final int FOREGROUND_SERVICE_ID = 1;

    private ScreenRecordingServiceBinder mBinder;

    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private MediaProjectionCallback mMediaProjectionCallback;
    private VirtualDisplay mVirtualDisplay;

    private IVideoRecorderListener mRecordingListener;
    private IServiceTaskStatusListener mServiceTaskStatusListener;

    /**
     * Set only after MediaRecorder.start() returns; onRecordingFailed reads it to decide whether
     * the recorder must be stopped.
     */
    boolean recordingStarted = false;
    private String mRecordingNotificationMessage;

    /**
     * Output path stored during recorder setup; stopRecording hands it to the listener and flush()
     * deletes the file behind it.
     */
    private String mRecordingPath;

    public ScreenRecordingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder is created once here, so onBind returns the same instance for every bind.
        mBinder = new ScreenRecordingServiceBinder(this);
        // On Android 10 and later the service goes to the foreground with the media projection
        // type, which capture needs there; lower versions skip both the notification and the
        // foreground call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startForeground(FOREGROUND_SERVICE_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding service now...");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }

    public void setListeners(IVideoRecorderListener recordingListener, IServiceTaskStatusListener taskStatusListener) {
        mRecordingListener = recordingListener;
        mServiceTaskStatusListener = taskStatusListener;
    }

    public void startRecording(final int resultCode, final VideoRecorderSettings settings, final Intent data, final String recordingPath) {
        // Reset so onRecordingFailed, reached through the recorder's error listener, only stops a
        // recorder that this run actually started.
        recordingStarted = false;

        Runnable startTask  = new Runnable() {
            @Override
            public void run() {
                try {
                    // An out-of-range videoQuality index throws here, before any resource is
                    // built, and lands in the catch below like every other setup failure.
                    RecorderProfile profile = RecorderProfile.getRecorderProfile(ScreenRecordingService.this,
                            VideoQualityType.values()[settings.videoQuality], settings.customBitrateFactor);

                    // Order matters: the virtual display needs both the projection and the
                    // prepared recorder's surface, and the recorder must be prepared before it is
                    // started.
                    setupMediaProjection(resultCode, data);
                    setupMediaRecorder(profile, recordingPath, settings.enableMicrophone, settings.prioritiseAppAudio);
                    setupVirtualDisplay(profile.width, profile.height, Helper.getDensityDpi(ScreenRecordingService.this));
                    // Calls the private no-argument overload, which starts the recorder and
                    // reports success; the task listener hears of the start only after that.
                    startRecording();

                    if(mServiceTaskStatusListener != null) {
                        mServiceTaskStatusListener.onServiceTaskStarted();
                    }

                } catch (Exception e) {
                    // Any failure, including a null projection or a failing prepare(), is reported
                    // as Error.UNKNOWN with the exception message, and cleanup() releases whatever
                    // was built and stops the service.
                    Log.e(TAG, "Exception : " + e);
                    if(mRecordingListener != null) {
                        mRecordingListener.onStartRecordingFailed(Error.UNKNOWN, e.getMessage());
                    }
                    cleanup();
                }
            }
        };

        // Setup runs on a fresh thread, so this method returns before the listener hears of
        // success or failure.
        new Thread(startTask).start();
    }

    private void setupMediaProjection(int resultCode, Intent intentData) {
        mMediaProjectionCallback = new MediaProjectionCallback();
        // resultCode and intentData come from the screen-capture permission request; a null
        // projection makes the next line throw, which the start task's catch reports.
        mMediaProjection = ((MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, intentData);
        // The callback runs on the main thread, so a projection stopped from outside triggers
        // cleanup() there.
        mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
    }

    private void setupMediaRecorder(RecorderProfile profile, String recorderPath, boolean enableMic, boolean prioritiseAppAudio) throws IOException {
        Log.d(TAG, "Setup media recorder");

        mMediaRecorder = new MediaRecorder();

        // Only the max-duration event acts: it takes the same stop path a caller would, so the
        // listener gets stop success and the file path.
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                Log.e("ScreenRecorderFragment", "onInfo - what : " + what + " extra : " + extra);
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });

        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                Log.e("ScreenRecorderFragment", "onError - what : " + what + " extra : " + extra);
                // Errors during recording go through onRecordingFailed, which stops only a started
                // recorder and then cleans up.
                onRecordingFailed(Error.UNKNOWN, "Error while recording!");
            }
        });

        Helper.makePathValid(recorderPath);
        mRecordingPath = recorderPath;

        mMediaRecorder.setOutputFile(recorderPath);

        if(enableMic) {
            // CAMCORDER is used when app audio is prioritised, otherwise VOICE_RECOGNITION
            mMediaRecorder.setAudioSource(prioritiseAppAudio ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.VOICE_RECOGNITION) ;
        }

        // MediaRecorder needs its sources set before setOutputFormat, and encoders and sizes after
        // it; the calls below keep that order. The SURFACE source lets the virtual display feed
        // frames without a camera.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // A failure to set the fixed 30 fps is only logged; the profile's frame rate is applied
        // again before prepare().
        try {
            mMediaRecorder.setVideoFrameRate(30);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception while setting framerate : " + e);
        }
        mMediaRecorder.setVideoSize(profile.width, profile.height);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // Audio settings
        mMediaRecorder.setAudioChannels(2);
        // Encoder settings apply only when a microphone source was set: stereo AAC at 128 kbps and
        // 44.1 kHz.
        if(enableMic) {
            mMediaRecorder.setAudioEncodingBitRate(128_000);
            mMediaRecorder.setAudioSamplingRate(44_100);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        // getSurface() is valid only after prepare() succeeds, and setupVirtualDisplay relies on
        // it; an IOException here propagates to the start task's catch.
        mMediaRecorder.prepare();
    }

    private void setupVirtualDisplay(int width, int height, int density) {
        Log.d(TAG, "Setup virtual display");

        // Uses the profile's width and height, the same values given to setVideoSize; AUTO_MIRROR
        // makes the display show the default screen's content, drawn into the recorder's surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording", width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, mMediaRecorder.getSurface(), null, null);
    }

    private void startRecording() {
        Log.d(TAG, "Start recording");

        // recordingStarted is set only after start() returns, so a start that throws leaves it
        // false.
        mMediaRecorder.start();
        recordingStarted = true;
        if(mRecordingListener != null) {
            mRecordingListener.onStartRecordingSuccess();
        }

    }

    public void pauseRecording() {
        // Needs a running recording: mMediaRecorder is null before setup and after cleanup(), and
        // this call then throws without reaching the listener.
        mMediaRecorder.pause();

        if(mRecordingListener != null) {
            mRecordingListener.onPauseRecordingSuccess();
        }
    }

    public void resumeRecording() {
        // Same precondition as pauseRecording: the recorder must exist and be paused.
        mMediaRecorder.resume();

        if(mRecordingListener != null) {
            mRecordingListener.onResumeRecordingSuccess();
        }
    }

    public void stopRecording() {
        Log.d(TAG, "Stop recording");
        // Stop runs on a new thread; stopRecordingInternal swallows any exception from stop(), so
        // the listener calls and cleanup() follow either way.
        Runnable stopTask  = new Runnable() {
            @Override
            public void run() {
                stopRecordingInternal();

                if(mRecordingListener != null) {
                    mRecordingListener.onStopRecordingSuccess();
                    // cleanup() does not clear mRecordingPath, so the path is still set here and
                    // stays set afterwards.
                    mRecordingListener.onRecordingAvailable(mRecordingPath);
                }
                cleanup();
            }
        };

        new Thread(stopTask).start();
    }

    public void discardRecording() {
        // Unlike stopRecording, this runs on the caller's thread; the file is deleted only when a
        // recording listener is set.
        stopRecordingInternal();
        if(mRecordingListener!= null) {
            flush();
            mRecordingListener.onDiscardRecordingSuccess();
        }
        cleanup();
    }

    public void flush() {
        if(mRecordingPath != null) {
            File file = new File(mRecordingPath);
            // Paths containing the external storage root are removed through the MediaStore
            // helper, and any other path is deleted directly if it exists; a null path does
            // nothing.
            if(mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                Helper.deleteFileFromMediaStore(this, file);
            } else {
                if(file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private void stopRecordingInternal() {
        if(mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void onRecordingFailed(@Error String error, String errorMsg) {
        // A recorder that never started is not stopped; cleanup() below resets and releases it
        // either way.
        if(recordingStarted) {
            stopRecordingInternal();
        }

        if(mRecordingListener != null) {
            mRecordingListener.onRecordingFailed(error, errorMsg);
        }

        cleanup();
    }

    private void cleanup() {
        Log.d(TAG, "Screen recording cleanup");
        // The display and projection are released only inside this branch, so a later call, after
        // the recorder is nulled, skips them but still notifies the task listener and stops the
        // service.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null) {
                // Unregistering before stop() keeps the projection's onStop from reaching
                // cleanup() again for this same stop.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }

        if(mServiceTaskStatusListener != null) {
            mServiceTaskStatusListener.onServiceTaskEnded();
        }
        // Removes the foreground notification posted in onCreate, then ends the service.
        stopForeground(true);
        stopSelf();
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d(TAG, "Media recorder stopped");
            // A stop that starts outside this class releases everything through the same path as a
            // finished recording.
            cleanup();
        }
    }

    private Notification createNotification() {
        // IMPORTANCE_MIN with private lock-screen visibility keeps the service notification
        // low-key.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);

            // Icon from raw resources
            int iconId = getResources().getIdentifier("replaykit_service_icon", "raw", getPackageName());
            Log.d("Icon id : ", "" + iconId);
            // getIdentifier returns 0 when no raw resource of that name exists, and that id goes
            // straight to setSmallIcon.
            return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(iconId)
                    .setContentTitle(mRecordingNotificationMessage)
                    .build();
        }
        else
            return null;
    }
}
