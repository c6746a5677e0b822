/*
 * Stand-in for the iFlytek cloud speech recogniser (no registry serves the SDK, and the cloud
 * service cannot be rebuilt). It hears no microphone: what the user says next is the text in the
 * system property stub.speech.text (README), and each listening session takes it once. On the main
 * thread, as the SDK calls back, a session begins, saves a silent wav recording of the speech's
 * length to asr_audio_path (audio_format wav), hands the text over as one last result in the
 * SDK's JSON and ends; with no text it reports error 10118 (no speech) after vad_bos ms.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class SpeechRecognizer {

    public static final String TEXT_PROPERTY = "stub.speech.text";
    private static final int SAMPLE_RATE = 16000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> parameters = new HashMap<>();
    private final int initCode;
    private int sessionCount = 0;

    private SpeechRecognizer(int initCode) {
        this.initCode = initCode;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer(SpeechUtility.getUtility() == null ? 21001 : 0);
        if (listener != null) {
            recognizer.handler.post(() -> listener.onInit(recognizer.initCode));
        }
        return recognizer;
    }

    /**
     * "params" sets many parameters at once; the null that callers pass clears them all.
     */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key)) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        if (initCode != 0) {
            return initCode;
        }
        stopListening();
        final String text = System.clearProperty(TEXT_PROPERTY);
        handler.postDelayed(listener::onBeginOfSpeech, this, 0);
        if (text == null || text.trim().isEmpty()) {
            String wait = parameters.get("vad_bos");
            handler.postDelayed(() -> listener.onError(new SpeechError(10118, "No speech was heard")),
                    this, wait == null ? 5000 : Long.parseLong(wait));
            return 0;
        }
        handler.postDelayed(() -> {
            String path = parameters.get("asr_audio_path");
            if (path != null && "wav".equals(parameters.get("audio_format"))) {
                saveSilence(new File(path), text.length() * SAMPLE_RATE / 5);
            }
            listener.onResult(new RecognizerResult("{\"sn\":" + (++sessionCount) + ",\"ls\":true,\"ws\":[{\"cw\":[{\"w\":"
                    + JSONObject.quote(text) + "}]}]}"), true);
            listener.onEndOfSpeech();
        }, this, 0);
        return 0;
    }

    public void stopListening() {
        handler.removeCallbacksAndMessages(this);
    }

    public void cancel() {
        stopListening();
    }

    public void destroy() {
        cancel();
    }

    /**
     * A 16 kHz, 16-bit mono PCM wav file of the given number of silent samples.
     */
    private static void saveSilence(File file, int samples) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[samples * 2]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
