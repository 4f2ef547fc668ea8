package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio media source
 * 
 * 
 */
public class AudioObject extends MediaObject {
	/**
	 * The audio is used as the main audio
	 */
	public static final int AUDIO_TYPE_MAIN = 0;
	/**
	 * The audio is used as background music
	 */
	public static final int AUDIO_TYPE_BACKGROUND = 1;
	/**
	 * The audio is used as dubbing
	 */
	public static final int AUDIO_TYPE_DUBBING = 2;
	/**
	 * Parcelable.Creator interface for AudioObject
	 */
	static final public Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
		@Override
		public AudioObject createFromParcel(Parcel source) {
			AudioObject audio = new AudioObject();
			audio.readFromParcel(source);
			return audio;
		}

		@Override
		public AudioObject[] newArray(int size) {
			return new AudioObject[size];
		}
	};

	/**
	 * Creates an instance compatible with Parcelable
	 */
	private AudioObject() { /*
                                 * User can't create instance of this object
								 * manually.
                                 */
	}

	/**
	 * Copy constructor
	 * 
	 * @param src
	 *            Source object
	 */
	public AudioObject(AudioObject src) {
		super(src);
	}

	/**
	 * Create new track using file audio data
	 * 
	 * @param filePath
	 *            Audio file path
	 * @param durationMs
	 *            Duration in milliseconds
	 */
	public AudioObject(String filePath, int durationMs) {
		super();
		// New file audio defaults to a mix factor of 75 and the dubbing type.
		setIntrinsicDuration(durationMs);
		setMediaFilePath(filePath);
		setMixFactor(75);
		setAudioType(AUDIO_TYPE_DUBBING);
	}

	@Override
	public MediaObject clone() {
		return new AudioObject(this);
	}

	/**
	 * Return the Audio Filter effect type
	 * 
	 * @return the Audio filter Id
	 */
	public int getAudioFilterType() {
		return native_getInteger(4);
	}

	/**
	 * Return the attribute of audio
	 * 
	 * @return the audio type attribute of the audio object, one of
	 *         {@link #AUDIO_TYPE_MAIN}, {@link #AUDIO_TYPE_BACKGROUND} and
	 *         {@link #AUDIO_TYPE_DUBBING}
	 */
	public int getAudioType() {
		return (int) native_getLong(20);
	}

	@Override
	protected int getDuration(boolean rawTimeline) {
		// With rawTimeline set, or a speed of 0, the duration is returned unscaled. Otherwise it
		// is divided by the speed, so 10000 ms at 2.0 gives 5000.
		if (rawTimeline || (getSpeed() == 0.0f))
			return super.getDuration(rawTimeline);
		return (int) (super.getDuration(rawTimeline) / getSpeed());
	}

	@Override
	protected int getMediaObjectType() {
		setId(hashCode());
		// The id is reset to the hash code each time the type is queried.
		return 3;
	}

	/**
	 * 
	 * @return Mix factor determining the amount of the file audio objects mixed
	 *         with the main audio.
	 */
	public int getMixFactor() {
		return native_getInteger(18);
	}

	/**
	 * Get the speed of playback for this audio object
	 * 
	 * @return the speed of playback.
	 */
	public float getSpeed() {
		// Speed is stored as an integer in hundredths, so 150 reads back as 1.5.
		return (float) native_getInteger(19) / 100;
	}

	@Override
	protected void readFromParcel(Parcel source) {
		super.readFromParcel(source);
	}

	/**
	 * Sets the audio filter.
	 * 
	 * @param audioFilterType
	 *            Audio filter type
	 */
	public void setAudioFilterType(int audioFilterType) {
		native_setData(4, audioFilterType);
	}

	/**
	 * Set the attribute of audio object
	 * 
	 * @param audioType
	 *            Audio type
	 * @return {@code true} if successful. {@code false} otherwise.
	 */
	public boolean setAudioType(int audioType) {
		// Only types 0 to 2 are accepted. A rejected value leaves the stored type unchanged.
		if ((audioType < AUDIO_TYPE_MAIN) || (audioType > AUDIO_TYPE_DUBBING))
			return false;
		native_setData(20, audioType);
		return true;
	}

	@Override
	public void setMediaFilePath(String filePath) {
		super.setMediaFilePath(filePath);
	}

	/**
	 * Sets the mix factor determining the amount of the file audio objects
	 * mixed with the main audio.
	 * 
	 * @param mixFactor
	 *            Mix factor
	 */
	public void setMixFactor(int mixFactor) {
		native_setData(18, mixFactor);
	}

	/**
	 * Set the speed of playback for this audio object
	 * 
	 * @param speed
	 *            the new speed value, it must be in the valid range [0.25f,4.0f]
	 * @return {@code true} if speed has been set successfully. {@code false}
	 *         otherwise.
	 */
	public boolean setSpeed(float speed) {
		if (!(speed >= 0.25f && speed <= 4.0f))
			return false;
		// The value is truncated to hundredths. For example, 0.333 is stored as 33 and reads back
		// as 0.33.
		native_setData(19, (int) (speed * 100));
		return true;
	}

	@Override
	public String toString() {
		return String.format("%s,factor(%d)", super.toString(), getMixFactor());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}
