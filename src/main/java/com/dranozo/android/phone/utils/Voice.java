package com.dranozo.android.phone.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.dranozo.android.phone487.R;

/**
 * 声音播放类
 *
 */
public class Voice {

    /**
     * 语音播放的资源类型
     *
     */
    public enum VoiceType {
        speechOk,
        speechFail,
        voiceFinish,
        voiceToRecy,
        speechOpen,
        voiceBe
    }

    public static SoundPool soundPool;
    
    /**
     * Plays a short prompt sound for the given type. The first call lazily creates the shared
     * static pool, and every later call reuses it.
     */
    public static void playSound(final Context context, final VoiceType vt) {
    	//只在铃声模式的情况下播放提示音
    	AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	// If the audio service can't be obtained, the sound still plays. Only an available manager
    	// in silent or vibrate mode suppresses it.
    	if(audio!=null){
    		if(!(audio.getRingerMode()==AudioManager.RINGER_MODE_NORMAL))
    			return;
    	}
    	    	
    	if(soundPool==null){
	    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
	    		SoundPool.Builder builder = new SoundPool.Builder();  
	    		  
	    		//传入音频的最大个数  
	    		builder.setMaxStreams(10);  
	    		  
	    		//传入音频流的属性  
	    		AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();  
	    		attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);  
	    		builder.setAudioAttributes(attrBuilder.build());  
	    		  
	    		//创建SoundPool对象  
	    		soundPool = builder.build();
	    	}
	    	else
	    		soundPool=new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
    	}

    	// -1 means no resource was chosen. Every current enum case assigns one, so the guard below
    	// only matters if a case is added without a resource.
    	int mp3=-1;
    	final float v;
    	switch (vt) {
            case speechOk:
                mp3=R.raw.speech_ok;
                v=1;
                break;
            case voiceToRecy:
            	mp3=R.raw.voice_torecy;
                v=1;
                break;
            case speechOpen:
            	mp3=R.raw.speech_open;
                 v=1;
                 break;
            case voiceBe:
                mp3=R.raw.voice_be;
                v=(float)0.2;
                break;
            case voiceFinish:
                mp3=R.raw.voice_finish;
                v=(float)0.5;
                break;
            // speechFail has no break and falls through to default, so it ends with volume 1 like
            // the other full-volume prompts.
            case speechFail:
                mp3=R.raw.speech_fail;
            default:
                v=1;
            	break;
		}
    	
    	if(mp3<0) return;
    	// Loading is asynchronous, so playback starts only from the load-complete callback below.
    	soundPool.load(context, mp3, 1);
    	// The listener is replaced on every call. A sample that finishes loading later is played
    	// with the volume captured by the most recent call, not its own.
    	soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
     
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		    		try{
		                // The same value is used for the left and right volume, in the range 0 to
		                // 1. The call uses priority 1, no loop, and normal rate.
		                soundPool.play(sampleId, v, v, 1, 0, 1);
		    		}catch(Exception ex){
		    			// This inner soundPool is the callback parameter, not the static field.
		    			// Releasing it leaves the static field pointing at a released pool.
		    			if(soundPool!=null)
		    				try{soundPool.stop(sampleId);soundPool.release();}catch(Exception ex2){ex2.printStackTrace();}
		    		}
	        }
        });    	
    }
}
