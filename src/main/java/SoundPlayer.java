/*
 * Plays one of a fixed set of sound clips at a time through a lazily created singleton, with a
 * static on/off volume shared by all calls. create loads the clips, and play and replay go through
 * playClip, which stops the previous clip first. release stops every clip and drops the instance,
 * so later static calls do nothing until create runs again.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer {
	
	private static final	String[]  soundFiles			= {
		"s0", "s1", "s2", "s3", "s4"
	};

	public static SoundPlayer	instance				= null;

	/**
	 * Doubles as the on/off flag: 0 means muted, and enable always resets it to 1.
	 */
	private static int volume								= 1;

	private AudioClip[]				clips;
	private int						currentIndex;

	
	static final boolean isEnabled() {
		return volume != 0;
	}
	



	static final void enable() {
		volume = 1;
		replay();
	}
	

	static final void disable() {
		stop();
		volume = 0;
	}

	static final void create() {
	if (instance == null) {
					instance = new SoundPlayer();
		}				
	}	
	 public static final void replay() {
	if (instance != null) {
		instance.playClip(instance.currentIndex);		
	
		}
	}
	private SoundPlayer() {
		if (!AudioClip.isSupported()) {
			return;
		}

		// Starts at -1 so that replay and stopCurrent do nothing until a clip has been played.
		currentIndex = -1;
		

		try {
			clips = new AudioClip[soundFiles.length];

			for (int i = 0; i < clips.length; i++) {
				// Each name becomes a root resource path, so index 2 loads "/s2.mmf". If any load
				// throws, the later entries stay null and playClip skips them.
				clips[i] = new AudioClip(1, ("/" + soundFiles[i] +
						".mmf"));
			}
		} catch (Exception e) {
			//#debug
			e.printStackTrace();
		}

	}
	
	private void playClip(int index) {
		//#debug
		System.out.println("GameSound.play:" + index);

		if (clips == null || index < 0 || index >= clips.length || clips[index] == null) {
			return;
		}

		try {
			stopCurrent();
			// The index is recorded even while muted, so enable can replay it later.
			currentIndex = index;

			if (volume > 0) {
				clips[index].play(1, volume);
			}
		} catch (Exception e) {
			//#debug
			e.printStackTrace();
		} 
	}
	 public static final void stop() {
	if (instance != null) {
		instance.stopCurrent();
		}
	}
	
	 public static final void play(int i) {
		if (instance != null) {
			instance.playClip(i);		
		
			}
	}
	public static final void release() {
		if (instance != null) {
						
			instance.releaseClips();

			instance = null;
		}
	}

		
	private void stopCurrent() {
		if (clips == null || currentIndex < 0 || clips[currentIndex] == null) {
			return;
		}

		try {
			clips[currentIndex].stop();
		} catch (Exception e) {
			//#debug
			e.printStackTrace();
		}
	}
	
	private void releaseClips() {
		if (clips == null) {
			return;
		}

		for (int i = 0; i < clips.length; i++) {
			try {
				if (clips[i] != null) {
					clips[i].stop();
				}
			} catch (Exception e) {
			}

			clips[i] = null;
		}

		clips = null;
	}
}
