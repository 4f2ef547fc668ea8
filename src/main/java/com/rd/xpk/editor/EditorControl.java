package com.rd.xpk.editor;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;

/**
 * Editor controls.
 * 
 */
public interface EditorControl {
	/**
	 * Add an audio source
	 * 
	 * @param audio
	 *            Audio source
	 * @param addToLeftTrack
	 *            Track selection flag
	 * @return {@code true} if successful. {@code false} otherwise
	 */
	boolean addAudioSource(AudioObject audio, boolean addToLeftTrack);

	/**
	 * Add a visual media object
	 * 
	 * @param mediaItem
	 *            Media item
	 * @return {@code true} if successful. {@code false} otherwise
	 */
	boolean addDataSource(MediaObject mediaItem);

	/**
	 * Get ANR Level
	 * 
	 * @return the current ANR level.
	 */
	int getAudioNsLevel();

	/**
	 * Set ANR Level
	 * 
	 * @param level
	 *            New ANR level.
	 * 
	 * @return {@code true} if the level has been set successfully.
	 *         {@code false} otherwise.
	 */
	boolean setAudioNsLevel(int level);

	/**
	 * Registers a custom effect class. Class must be given as fully-qualified
	 * name.
	 * 
	 * @param fqcn
	 *            Fully qualified class name of the class implementing the
	 *            effect
	 */
	int registerCustomFilter(String fqcn);

	/**
	 * Reset the tracks.
	 */
	void reset();
}
