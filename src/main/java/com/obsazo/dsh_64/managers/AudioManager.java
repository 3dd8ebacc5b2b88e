package com.obsazo.dsh_64.managers;

import android.content.Context;
import android.media.MediaPlayer;

import com.obsazo.dsh_64.R;

/**
 * Manages the app's music and sfxs playback and controls.
 *
 */
public class AudioManager
{
	/** Volume States Enum. **/
	public enum VOLUME_STATE
	{
		/**
		 * Returned when the media stream has volume and the ringer mode is normal, or is a mode
		 * this class does not list.
		 */
		NICE,
		/**
		 * Returned whenever the media stream volume is zero, whatever the ringer mode is.
		 */
		DOWN,
		/**
		 * Returned for silent or vibrate ringer modes, but only when the media stream volume is
		 * above zero.
		 */
		MUTED
	}

	// Private Constants
	/** Class TAG. **/
	private final String TAG = getClass().getName();

	// Private Members
	/** Class instance. **/
	private static AudioManager m_Instance;
	/** Current progression position of the ambient sound. **/
	private int m_MediaProgression1;
	/** Current progression position of the SFX sound. **/
	private int m_MediaProgression2;
	/** Ambient Media Player controlling core app music. **/
	private MediaPlayer m_AmbientPlayer1;
	/** SFX Media Player controlling sound effects. **/
	private MediaPlayer m_AmbientPlayer2;
	/** Android AudioManager instance. **/
	private android.media.AudioManager m_AndroidAudioManager;

	// Public Methods
	/**
	 * Gets AudioManager instance.
	 * @return AudioManager instance
	 */
	public static AudioManager getInstance( )
	{
		// If instance is not created yet
		if( m_Instance == null )
		{
			// Create new instance
			m_Instance = new AudioManager( );
		}

		// Return Class Instance
		return m_Instance;
	}

	/**
	 * Initializes AudioManager.
	 * @param i_Context Application main Context
	 */
	public void Init( final Context i_Context )
	{
		// Initialize Ambient progression
		m_MediaProgression1 = 0;

		// Create Media Players
		//-------------------------------------------------------------
		// Ambient Player
		m_AmbientPlayer1 = MediaPlayer.create(RefManager.getInstance( ).getCurrentActivity( ).getApplicationContext() , R.raw.music_background);
		// Looping keeps the background track running until pauseAmbient is called, so the saved
		// position always falls within one pass of the track.
		m_AmbientPlayer1.setLooping( true );

		// Initialize AudioManager reference
		m_AndroidAudioManager = ( android.media.AudioManager )RefManager.getInstance( ).getCurrentActivity().getApplicationContext().getSystemService( Context.AUDIO_SERVICE );
	}

	/**
	 * Pauses Ambient Sound.
	 */
	public void pauseAmbient( )
	{
		// Pause Ambient Sound
		//-------------------------------------------------------------
		// Save current progression
		m_MediaProgression1 = m_AmbientPlayer1.getCurrentPosition( );

		// Pause Ambient Player
		m_AmbientPlayer1.pause( );
	}

	/**
	 * Un-pauses Ambient Sound.
	 */
	public void resumeAmbient( )
	{
		// Un-pause Ambient Sound
		//-------------------------------------------------------------
		// Set current progression
		m_AmbientPlayer1.seekTo( m_MediaProgression1 );

		// Start/Resume Playback
		m_AmbientPlayer1.start( );
	}

	/**
	 * Toggle Ambient Sound.
	 * @return FALSE if paused, TRUE if started playing
	 */
	public boolean toggleAmbient( )
	{
		// The result assumes playback starts; it is cleared only on the branch that pauses.
		boolean toReturn = true;

		// Check if is playing
		if( m_AmbientPlayer1.isPlaying( ) )
		{
			// Pause Sound
			pauseAmbient( );

			// The player was playing and is now paused, so callers can show a paused state.
			toReturn = false;
		}
		else
		{
			// Un-pause Sound
			resumeAmbient( );
		}

		// Return flag state
		return toReturn;
	}

	/**
	 * Gets current Volume State.
	 * @return Volume State
	 */
	public VOLUME_STATE getVolumeState( )
	{
		// Every path below assigns this, so no default value is needed.
		VOLUME_STATE toReturn;

		// Media stream volume is zero
		if( m_AndroidAudioManager.getStreamVolume( android.media.AudioManager.STREAM_MUSIC ) == 0 )
		{
			// A zero media volume wins over the ringer mode, so a silent phone with zero media
			// volume reports DOWN, not MUTED.
			toReturn = VOLUME_STATE.DOWN;
		}
		else
		{
			// Check Ringer mode
			switch( m_AndroidAudioManager.getRingerMode( ) )
			{
				// Silent and vibrate are both treated as muted for the app's audio.
				case android.media.AudioManager.RINGER_MODE_SILENT:
				case  android.media.AudioManager.RINGER_MODE_VIBRATE:
					toReturn = VOLUME_STATE.MUTED;
					break;
				// Normal mode and any other value both count as audible.
				case  android.media.AudioManager.RINGER_MODE_NORMAL:
				default:
					toReturn = VOLUME_STATE.NICE;
					break;
			}
		}

		// The state comes from the system each time it is called and is never cached.
		return toReturn;
	}

	/** PLays/Resumes certains SFX.
	 * @param i_Context App's main Context
	 * @param i_ResourceId Sound Resource Id
	 */
	public void playSFX( final Context i_Context , final int i_ResourceId )
	{
		// Initialize Media Player
		//-------------------------------------------------------------
		// Check if a Context is provided
		if( i_Context != null )
		{
			// Release previous Player
			if( m_AmbientPlayer2 != null )
			{
				m_AmbientPlayer2.release( );
			}

			// Create Player
			m_AmbientPlayer2 = MediaPlayer.create( i_Context , i_ResourceId );

			// Start/Resume Playback
			m_AmbientPlayer2.start( );
		}
	}

	/** Pauses curent SFX.
	 */
	public void pauseSFX( )
	{
		// Check if Media Player is instantiated
		if( m_AmbientPlayer2 != null )
		{
			// Save current position
			m_MediaProgression2 = m_AmbientPlayer2.getCurrentPosition( );

			// Pause Player
			m_AmbientPlayer2.pause( );
		}
	}

	/** UnPauses curent SFX.
	 */
	public void resumeSFX( )
	{
		// Check if Media Player is instantiated
		if( m_AmbientPlayer2 != null )
		{
			// Set Current progression position
			m_AmbientPlayer2.seekTo( m_MediaProgression2 );

			// Start/Resume Playback
			m_AmbientPlayer2.start( );
		}
	}

	/** Stops current SFX.
	 */
	public void stopSFX( )
	{
		// Check if Media Player is instantiated
		if( m_AmbientPlayer2 != null )
		{
			// Stop Player
			m_AmbientPlayer2.stop( );
		}
	}
}
