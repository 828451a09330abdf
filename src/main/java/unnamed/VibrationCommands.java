package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound built-ins: one music player (playBGM, stopBGM, setBGMVolume) and one sound effect
 * player (playSE, stopSE, setSEVolume) under a master volume (setVolume, getVolume). The sound
 * files are SoundResources kept in a cache that MemoryManager may shrink.
 */
public final class VibrationCommands {
    static Cacheable sounds;
    static Player music;
    static Player effect;
    private static int level = 100;
    private static int musicLevel = 100;
    private static int effectLevel = 100;

    static {
        // Registered when the class is first used, so the cache is under MemoryManager before any
        // sound is added.
        MemoryManager.register(sounds = new Cacheable());
    }

    /** playBGM: replaces the music; loops -1 repeats it until it is stopped. */
    public static void playMusic(String name, int loops) {
        // The old player is stopped and closed first, so at most one music player is live.
        stopMusic();
        music = play(name, loops, musicLevel);
    }

    /** playSE: replaces the sound effect. */
    public static void playEffect(String name, int loops) {
        stopEffect();
        effect = play(name, loops, effectLevel);
    }

    /** stopBGM */
    public static void stopMusic() {
        music = stop(music);
    }

    /** stopSE */
    public static void stopEffect() {
        effect = stop(effect);
    }

    /** setBGMVolume: 0 to 100. */
    public static void setMusicVolume(int volume) {
        musicLevel = volume;
        // Also applied to a player already sounding, not only to the next one.
        applyLevel(music, musicLevel);
    }

    /** setSEVolume: 0 to 100. */
    public static void setEffectVolume(int volume) {
        effectLevel = volume;
        applyLevel(effect, effectLevel);
    }

    /** setVolume: the master volume, 0 (sound off) to 100, scaling both players. */
    public static void setLevel(int volume) {
        // A master change reapplies both channel levels, since each player's volume is the product
        // of the two.
        level = volume;
        applyLevel(music, musicLevel);
        applyLevel(effect, effectLevel);
    }

    /** getVolume: whether the sound is on. */
    public static boolean isSoundOn() {
        return level > 0;
    }

    /**
     * A file that can't be loaded throws; a device that can't play it leaves the sound silent
     * (null player) so that the game goes on.
     */
    private static Player play(String name, int loops, int volume) {
        SoundResource sound = (SoundResource)sounds.get(name);
        if (sound == null) {
            // A sound not yet cached is made here, outside the try, so a file that fails to load
            // throws to the script.
            sounds.add(sound = new SoundResource(name));
        }
        try {
            // The cached stream is rewound, so a sound played before starts again from its first
            // byte.
            sound.stream.reset();
            // The content type goes by file extension; any name not ending in .wav or .mp3 is
            // played as MIDI.
            Player player = Manager.createPlayer(sound.stream, name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/midi");
            player.realize();
            // A loop count of 0 is rejected by setLoopCount and lands in the catch, leaving no
            // player.
            player.setLoopCount(loops);
            // The volume is set before start, so the sound does not begin at the device default.
            applyLevel(player, volume);
            player.start();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static Player stop(Player player) {
        if (player != null) {
            try {
                // A failing stop is ignored, so close still runs.
                player.stop();
            } catch (Exception e) {
            }
            player.close();
        }
        // Always null, so each caller clears its field in the same statement.
        return null;
    }

    private static void applyLevel(Player player, int volume) {
        if (player != null) {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if (control != null) {
                // Master and channel levels multiply: master 50 with channel 80 gives 50 * 80 /
                // 100 = 40, rounded down by integer division.
                control.setLevel(level * volume / 100);
            }
        }
    }
}
