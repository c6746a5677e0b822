/*
 * Plays short prompt sounds through one static SoundPool, created on first use and only while the
 * ringer is in normal mode. loadedSamples maps a raw resource to its sample id, and pendingVolumes
 * holds the volume for samples still loading. A first request for a resource starts an
 * asynchronous load and plays from the load-complete callback. Later requests play the cached
 * sample directly.
 */
package com.dranozo.android.phone.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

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

    // Resource id to sample id for samples already handed to the pool.
    private static final SparseIntArray loadedSamples = new SparseIntArray();
    // Sample id to the volume requested while that sample is still loading.
    private static final SparseArray<Float> pendingVolumes = new SparseArray<Float>();
    
    public static void playSound(final Context context, final VoiceType vt) {
    	//只在铃声模式的情况下播放提示音
    	AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	// Silent or vibrate mode skips playback. If the service is missing, playback goes ahead.
    	if(audio!=null){
    		if(!(audio.getRingerMode()==AudioManager.RINGER_MODE_NORMAL))
    			return;
    	}
    	    	
    	// The pool is built once with room for 10 streams: with AudioAttributes from Lollipop,
    	// otherwise with the legacy constructor on the system stream.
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
            // speechFail has no break, so it falls into default and plays at volume 1.
            case speechFail:
                mp3=R.raw.speech_fail;
            default:
                v=1;
            	break;
		}
    	
    	if(mp3<0) return;
    	int loaded = loadedSamples.get(mp3, 0);
    	if(loaded != 0){
    		// A cached sample still listed in pendingVolumes is mid-load, so the request is
    		// dropped; it will play once, from the callback.
    		if(pendingVolumes.indexOfKey(loaded) < 0)
    			soundPool.play(loaded, v, v, 1, 0, 1);
    		return;
    	}
    	// Loading is asynchronous, so a newly loaded sample starts from the load-complete callback below.
    	int newSample = soundPool.load(context, mp3, 1);
    	loadedSamples.put(mp3, newSample);
    	pendingVolumes.put(newSample, v);
    	// The listener is replaced on every call. Each sample is played with the volume stored
    	// for it when its load was requested.
    	soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
     
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		    		try{
		                Float pv = pendingVolumes.get(sampleId);
		                pendingVolumes.remove(sampleId);
		                // The stored volume is removed once used. v, from the call that set this
		                // listener, is used only when no stored volume exists.
		                float vol = pv != null ? pv : v;
		                soundPool.play(sampleId, vol, vol, 1, 0, 1);
		    		}catch(Exception ex){
		    			if(soundPool!=null)
		    				try{soundPool.stop(sampleId);soundPool.release();}catch(Exception ex2){ex2.printStackTrace();}
		    		}
	        }
        });    	
    }
}
