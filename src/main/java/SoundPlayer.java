/*
 * Wraps one MMAPI Player for a bundled sound resource. The constructor creates, realizes and
 * prefetches the player with a loop count and fetches its volume control. play, stop, setVolume
 * and isPlaying then act on that player. If the resource is missing or creation fails, the player
 * stays null and each method does nothing or reports not playing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private Player m_Player;
    private int m_nVolume;
    private VolumeControl m_VolCtrl;

    public SoundPlayer() {
        this.m_Player = null;
        this.m_VolCtrl = null;
    }

    public SoundPlayer(String filename, String type, int loop_count) {
        this.m_Player = null;
        this.m_VolCtrl = null;

        try {
            InputStream is = this.getClass().getResourceAsStream(filename);
            if (is != null) {
                this.m_Player = Manager.createPlayer(is, type);
                this.m_Player.addPlayerListener(this);
                this.m_Player.stop();
                this.m_Player.realize();
                this.m_Player.prefetch();
                this.m_Player.setLoopCount(loop_count);
                // getControl may return null; setVolume checks for that.
                this.m_VolCtrl = (VolumeControl) this.m_Player.getControl("VolumeControl");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only on a started player. After stop the player is PREFETCHED, so deallocate releases
     * its resources, and a later start acquires them again.
     */
    public final void stop() {
        try {
            if (this.m_Player != null && this.m_Player.getState() == Player.STARTED) {
                this.m_Player.stop();
                if (this.m_Player.getState() == Player.PREFETCHED || this.m_Player.getState() == Player.REALIZED) {
                    this.m_Player.deallocate();
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    public final void play() {
        try {
            // An already started player is skipped, so calling play repeatedly does not restart
            // the sound.
            if (this.m_Player != null && this.m_Player.getState() != Player.CLOSED && this.m_Player.getState() != Player.STARTED) {
                this.m_Player.start();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    /**
     * Player events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventValue) {
    }

    /**
     * The MMAPI volume level runs from 0 to 100.
     */
    public final void setVolume(int volume) {
        this.m_nVolume = volume;
        if (this.m_VolCtrl != null) {
            this.m_VolCtrl.setLevel(this.m_nVolume);
        }

    }

    public final boolean isPlaying() {
        return this.m_Player != null && this.m_Player.getState() == Player.STARTED;
    }
}
