/*
 * Holds the app's stored preferences in one shared object. The constructor reads each value once
 * from a private SharedPreferences file into fields. Getters answer from those fields. Most
 * setters update the field and then commit the new value to disk straight away. The pro build and
 * volume-enabled flags are kept only in memory and start false on each construction. A device UUID
 * is generated the first time no stored one exists, and it is saved so later runs read the same
 * value.
 */
package com.wo.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

import java.util.UUID;

public final class Settings {

    /**
     * Transport codes form the range 0 to 2 that setTransportMode accepts; any code outside that
     * range is ignored rather than stored.
     */
    public final static int TRANSPORT_BLUETOOTH = 0;
    public final static int TRANSPORT_USB = 1;
    public final static int TRANSPORT_WIFI = 2;

    public final static int VOLUME_DEFAULT_LEVEL = 5;

    private final String SHARED_PREFERENCES_FILE_NAME = "settings";

    private static final String KEY_TRANSPORT = "transport";
    private static final String KEY_AUTOMUTE = "automute";
    private static final String KEY_CONTROL_PORT = "controlPort";
    private static final String KEY_MEDIA_PORT = "mediaPort";
    private static final String KEY_AUDIO_SOURCE = "audioSource";
    private static final String KEY_NOISE_SUPPRESSION = "noise_suppression";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_SUBSCRIPTION_VALID = "subscriptionValid";

    /**
     * Created lazily by getInstance from the first Context passed in; later calls return the same
     * object, and their Context argument goes unused.
     */
    private static Settings instance;
    private boolean autoMuteEnabled;
    private int transportMode;
    private SharedPreferences mSharedPreferences;

    private int mControlPort;
    private int mMediaPort;
    private int mAudioSource;
    private boolean mNoiseSuppressionEnabled;
    private UUID mUuid;
    private boolean mIsProBuild;
    private boolean mVolumeEnabled;
    private int mVolume;
    private boolean mIsSubscriptionValid;

    private Settings(Context context) {
        mSharedPreferences = context.getSharedPreferences
                (SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // When a key is missing the defaults are: USB transport, auto-mute off, control port 8125,
        // media port 8126, the platform default audio source, noise suppression off and no valid
        // subscription.
        transportMode = mSharedPreferences.getInt(KEY_TRANSPORT, TRANSPORT_USB);
        autoMuteEnabled = mSharedPreferences.getBoolean(KEY_AUTOMUTE, false);
        mControlPort = mSharedPreferences.getInt(KEY_CONTROL_PORT, 8125);
        mMediaPort = mSharedPreferences.getInt(KEY_MEDIA_PORT, 8126);
        mAudioSource = mSharedPreferences.getInt(KEY_AUDIO_SOURCE, MediaRecorder.AudioSource.DEFAULT);
        mNoiseSuppressionEnabled = mSharedPreferences.getBoolean(KEY_NOISE_SUPPRESSION, false);
        mIsSubscriptionValid = mSharedPreferences.getBoolean(KEY_SUBSCRIPTION_VALID, false);

        // Once a UUID has been stored, the same value is read back on every later construction. A
        // stored string that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        String uuidText = mSharedPreferences.getString(KEY_UUID, null);
        if (uuidText != null) {
            mUuid = UUID.fromString(uuidText);
        } else {
            mUuid = UUID.randomUUID();
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(KEY_UUID, mUuid.toString());
            // commit() writes synchronously, so the new UUID is on disk before the constructor
            // returns.
            editor.commit();
        }

        mIsProBuild = false;
        // The stored volume is loaded here, but getVolume hands it out only after
        // setVolumeEnabled(true) has been called on this instance.
        mVolume = mSharedPreferences.getInt(KEY_VOLUME, VOLUME_DEFAULT_LEVEL);
    }

    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    public int getTransportMode(){
        return transportMode;
    }

    public void setTransportMode(int newTransportMode){
        // Out-of-range codes and an unchanged mode are both no-ops with no write. For example, 3
        // or -1 leaves the mode as it was, and passing the current mode skips the commit.
        if (newTransportMode < TRANSPORT_BLUETOOTH || newTransportMode > TRANSPORT_WIFI
        || transportMode == newTransportMode) {
            // do nothing
        } else {
            transportMode = newTransportMode;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(KEY_TRANSPORT, transportMode);
            editor.commit();
        }
    }

    public boolean isAutoMuteEnabled() {
        return autoMuteEnabled;
    }

    public void setAutoMuteEnabled(boolean enabled) {
        // Like the other persisted setters, this updates the field first and then writes with
        // commit(), which blocks the calling thread until the file is written.
        autoMuteEnabled = enabled;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_AUTOMUTE, autoMuteEnabled);
        editor.commit();
    }

    public int getControlPort() {
        return mControlPort;
    }

    public void setControlPort(int port) {
        // Ports are not range-checked; any int passed in is kept and stored as given.
        mControlPort = port;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_CONTROL_PORT, mControlPort);
        editor.commit();
    }

    public int getMediaPort() {
        return mMediaPort;
    }

    public void setMediaPort(int port) {
        mMediaPort = port;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_MEDIA_PORT, mMediaPort);
        editor.commit();
    }

    public int getAudioSource() {
        return mAudioSource;
    }

    public void setAudioSource(int src) {
        mAudioSource = src;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_AUDIO_SOURCE, mAudioSource);
        editor.commit();
    }

    public boolean isNoiseSuppressionEnabled() {
        return mNoiseSuppressionEnabled;
    }

    public void setNoiseSuppressionEnabled(boolean value) {
        mNoiseSuppressionEnabled = value;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_NOISE_SUPPRESSION, mNoiseSuppressionEnabled);
        editor.commit();
    }

    public UUID getUuid() {
        return mUuid;
    }

    public boolean isProBuild() {
        // Starts false on every construction and is not written to preferences, so it has to be
        // set again after each new instance is made.
        return mIsProBuild;
    }

    public void setProBuild(boolean isProBuild) {
        mIsProBuild = isProBuild;
    }

    /**
     * Not persisted, like the pro build flag: the older main screen sets it from what it shows.
     */
    public void setVolumeEnabled(boolean enabled) {
        mVolumeEnabled = enabled;
    }

    /**
     * While the volume is not enabled this gives VOLUME_DEFAULT_LEVEL, not the stored volume.
     */
    public int getVolume() {
        if (!mVolumeEnabled) {
            return VOLUME_DEFAULT_LEVEL;
        }
        return mVolume;
    }

    /**
     * The rate the older version streams at: 16000, the rate the signaling session settles on for
     * Opus.
     */
    public int getSampleRate() {
        return 16000;
    }

    public void setVolume(int volume) {
        // The level is stored even while the volume is disabled; getVolume starts returning it
        // once the volume is enabled.
        mVolume = volume;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_VOLUME, mVolume);
        editor.commit();
    }

    public boolean isSubscriptionValid() {
        return mIsSubscriptionValid;
    }

    public void setSubscriptionValid(boolean valid) {
        // Committed to disk so that the next construction starts from the last subscription state
        // that was set.
        mIsSubscriptionValid = valid;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_SUBSCRIPTION_VALID, valid);
        editor.commit();
    }
}
