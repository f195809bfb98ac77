/*
 * Loads a few short sound effects into one SoundPool and plays them on demand. initSounds must run
 * first: it builds the pool only when none exists, then loads two explosion samples and one miss
 * sample, with the theme flag choosing which miss sample is loaded. playExplosion picks one of the
 * two explosion samples at random, and playMissed plays the miss sample; both do nothing while no
 * pool exists. releaseSoundPool frees the pool and clears the field, so a later initSounds call
 * builds a fresh pool and reloads everything.
 */
package effects;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import ua.zentalio.seabattlebt.R;

public class GameSounds implements SoundPool.OnLoadCompleteListener{

    private SoundPool sp;
    private int soundIdExplosion;
    private int soundIdExplosion1;
    private int soundIdMissed;
    private int soundIdSea;
    private final int LOOP = 6;
    private final float VOLUME = 0.8f;
    private int streamIDSoundSea;
    private boolean playAfterLoading;
    private boolean classicTheme;


    public void initSounds(Context context, boolean classicTheme,boolean playAfterLoading){
        try {
            // A second call while a pool exists returns here, so the flags and the loaded samples
            // from the first call stay in effect.
            if (sp != null) return;
            this.playAfterLoading = playAfterLoading;
            this.classicTheme = classicTheme;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                // With a maximum of one stream, only one sample sounds at a time.
                sp = new SoundPool.Builder().setAudioAttributes(attr).setMaxStreams(1).build();
            }else {
                sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
            }
            if (sp != null) {
                sp.setOnLoadCompleteListener(this);
                soundIdExplosion = sp.load(context, R.raw.vzryv, 1);
                soundIdExplosion1 = sp.load(context, R.raw.vzryv1, 1);
                if (classicTheme){
                    soundIdMissed = sp.load(context, R.raw.waterexplosion, 1);
                }else {
                    soundIdMissed = sp.load(context, R.raw.shoot, 1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void playSoundSea(){
    }

    public void stopSoundSea(){
    }

    public void playExplosion(){
        if (sp == null) return;
        // Rounding a value in [0, 1) gives 0 below 0.5 and 1 from 0.5 up, so each sample is picked
        // about half the time; for example, 0.3 gives 0 and 0.7 gives 1.
        int i = (int)Math.round(Math.random());
        if (i == 0) {
            // Arguments are full left and right volume, priority 0, no loop (the sample plays
            // once) and normal playback rate 1.
            sp.play(soundIdExplosion, 1, 1, 0, 0, 1);
        }else {
            sp.play(soundIdExplosion1, 1, 1, 0, 0, 1);
        }
    }

    public void playMissed(){
        if (sp != null)sp.play(soundIdMissed, 1, 1, 0, 0, 1);
    }

    public void releaseSoundPool(){
        if (sp != null) sp.release();
        // Clearing the field makes the play methods no-ops and lets initSounds pass its guard and
        // build a new pool.
        sp = null;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    }

}
