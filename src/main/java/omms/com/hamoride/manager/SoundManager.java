/*
 * Plays a registered sound together with a vibration pattern, using one SoundPool and a Handler
 * that staggers requests in time. The constructor registers the transmitting sound, gets the
 * vibrator and loads each registered file, keeping the returned sound ID on its MySoundFile entry.
 * play queues a Runnable at a computed uptime, and that Runnable looks up the entry by number
 * before it plays and vibrates. unload releases the pool and resets the IDs; load runs only from
 * the constructor, so after unload an instance no longer plays sounds.
 */
package omms.com.hamoride.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;

import java.util.ArrayList;

import omms.com.hamoride.R;
import omms.com.hamoride.utils.LogUtils;

public class SoundManager {
    private static final String TAG = SoundManager.class.getSimpleName();

    public static final int SOUNDID_TRANSMITTING = 1;

    private ArrayList<MySoundFile> mSoundFiles = new ArrayList<>();
    private Context mContext;
    private SoundPool mSoundPool;
    private Vibrator mVibrator;
    private Handler mHandler;
    private long mNextPlayTime;

    public SoundManager(Context context) {
        LogUtils.d(TAG, "SoundManager()");
        mContext = context;
        mSoundFiles.add(new MySoundFile(SOUNDID_TRANSMITTING, R.raw.transmitting, new long[]{0, 400, 100, 400, 100}));
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, and queued Runnables run on that thread.
        mHandler = new Handler();
        load();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void load() {
        LogUtils.d(TAG, "load()");
        if (mSoundPool == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Android 5.0未満
                mSoundPool = new SoundPool(mSoundFiles.size(), AudioManager.STREAM_MUSIC, 0);
            } else {
                AudioAttributes attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                mSoundPool = new SoundPool.Builder()
                        .setAudioAttributes(attr)
                        .setMaxStreams(mSoundFiles.size())
                        .build();
            }
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // play() checks only that a sound ID was assigned, which happens as soon as
                    // mSoundPool.load returns, not when this callback reports success.
                    if (status == 0) {
                        LogUtils.d(TAG, "sampleId=" + sampleId);
                    }
                }
            });
        }

        for (int i = 0; i < mSoundFiles.size(); i++) {
            // Only entries without an ID are loaded, so a repeated call does not load a file
            // twice.
            if (mSoundFiles.get(i).getSoundID() < 0) {
                mSoundFiles.get(i).setSoundID(mSoundPool.load(mContext, mSoundFiles.get(i).getRes(), 1));
            }
        }
    }

    public void unload() {
        LogUtils.d(TAG, "unload()");
        if (mSoundPool != null) {
            for (int i = 0; i < mSoundFiles.size(); i++) {
                // Each ID goes back to -1 whether or not it was loaded; Runnables already queued
                // by play() still run, but this reset makes them skip playback and so never touch
                // the nulled pool.
                if (mSoundFiles.get(i).getSoundID() > -1) {
                    mSoundPool.stop(mSoundFiles.get(i).getStreamID());
                    mSoundPool.unload(mSoundFiles.get(i).getSoundID());
                }
                mSoundFiles.get(i).setSoundID(-1);
            }
            mSoundPool.release();
            mSoundPool = null;
        }
        mHandler = null;
    }

    public void resume() {
        if (mSoundPool != null) {
            for (int i = 0; i < mSoundFiles.size(); i++) {
                // A stream ID of 0 means the entry was never played; only the first entry with a
                // stream is resumed.
                if (mSoundFiles.get(i).getStreamID() != 0) {
                    mSoundPool.resume(mSoundFiles.get(i).getStreamID());
                    break;
                }
            }
        }
    }

    public void pause() {
        //TODO 音を一時停止する処理
    }

    public void stop() {
        //TODO 音を停止する処理
    }

    public synchronized void play(final int num) {
        LogUtils.d(TAG, "play(" + num + ")");
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Each sound is scheduled about 1050 ms after the previous one, just past the 1000 ms
        // pattern, so back-to-back calls to play() are spaced at least that far apart.
        long playTime = Math.max(SystemClock.uptimeMillis(), mNextPlayTime);
        // For example, with mNextPlayTime at 0, calls at uptime 5000 and 5200 are scheduled at
        // 5000 and 6050, leaving mNextPlayTime at 7100; synchronized keeps two callers from
        // reading the same value.
        mNextPlayTime = playTime + 1050;
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // The probe matches by number only; num must belong to a registered sound, since
                // an index of -1 would make get throw.
                int i = mSoundFiles.indexOf(new MySoundFile(num, 0, null));
                LogUtils.d(TAG, "found id=" + mSoundFiles.get(i).getNum());
                if (mSoundFiles.get(i).getSoundID() > -1) {
                    // Full volume on both channels, priority 0, no loop, normal rate; the stream
                    // ID is kept for resume() and unload(), and a repeat index of -1 makes the
                    // vibration play once.
                    int streamID = mSoundPool.play(mSoundFiles.get(i).getSoundID(), 1, 1, 0, 0, 1);
                    mSoundFiles.get(i).setStreamID(streamID);
                    mVibrator.vibrate(mSoundFiles.get(i).getVibratorPattern(), -1);
                }
            }
        }, playTime);
    }

    private class MySoundFile {
        private int mRes;
        private int mNum;
        private long[] mVibratorPattern;
        private int mSoundID;
        private int mStreamID;

        public long[] getVibratorPattern() {
            return mVibratorPattern;
        }

        public int getStreamID() {
            return mStreamID;
        }

        public void setStreamID(int mStreamID) {
            this.mStreamID = mStreamID;
        }

        public void setSoundID(int mSoundId) {
            this.mSoundID = mSoundId;
        }

        public int getSoundID() {
            return mSoundID;
        }

        public int getRes() {
            return mRes;
        }

        public int getNum() {
            return mNum;
        }

        public MySoundFile(int num, int res, long[] vibratorPattern) {
            this.mRes = res;
            this.mNum = num;
            this.mVibratorPattern = vibratorPattern;
            this.mSoundID = -1;
            this.mStreamID = 0;
        }

        /**
         * @see java.lang.Object#equals(Object o)
         */
        @Override
        public boolean equals(Object obj) {
            // Equality compares only mNum, which lets play() find an entry with a throwaway probe;
            // the cast assumes the argument is a MySoundFile.
            MySoundFile obj2 = (MySoundFile) obj;

            return (obj2.mNum == this.mNum);
        }
    }

}
