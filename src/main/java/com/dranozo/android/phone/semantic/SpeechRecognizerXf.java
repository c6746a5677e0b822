/*
 * A single shared wrapper around the iFlytek cloud SpeechRecognizer. getInstance sets the storage
 * paths, creates and configures the recognizer, and rebinds the caller's SpeechListener on every
 * call. Recognizer callbacks become SpeechListener events, and each result's JSON is reduced to
 * its words. When speech ends, listening restarts unless stopRequested is set. Audio goes to a
 * fixed wav file that renameRecordFile moves to a named file in the same directory. reset clears
 * results, deletes the old recording and starts listening; stopRecording stops and clears.
 */
package com.dranozo.android.phone.semantic;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeechRecognizerXf {

    /**
     * Holds the application Context of the first getInstance call for the rest of its life.
     */
    private static SpeechRecognizerXf instance;

    /**
     * Both are set by initPaths. speechDir ends with a separator, so file names are appended
     * directly.
     */
    private static String speechDir;
    private static String audioFilePath;

    private SpeechRecognizer recognizer;
    private Context context;
    private SpeechListener speechListener;  //事件监听器
    private boolean stopRequested = false;
    private boolean speaking = false;

    private HashMap<String, String> resultMap = new LinkedHashMap<>();

    /**
     * Relies on initPaths having set speechDir first, which getInstance does before constructing.
     */
    public SpeechRecognizerXf() {
        createDirectory();
    }

    public static String getSpeechDir(Context context) {
        if (speechDir == null) {
            initPaths(context);
        }
        return speechDir;
    }

    /**
     * For example, the name "note1" gives speechDir + "note1.wav".
     */
    public static String getFilePath(Context context, String fileName) {
        if (speechDir == null) {
            initPaths(context);
        }
        return speechDir + fileName + ".wav";
    }

    private static void initPaths(Context context) {
        // The directory is the app's external Music files directory plus "speech/".
        speechDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + File.separator +
                "speech" + File.separator;
        audioFilePath = speechDir + "attSpeechRecord.wav";
    }

    /**
     * The first call builds everything, and later calls only rebuild a missing recognizer. The
     * listener is replaced on each call, so only the latest caller gets events.
     */
    public static SpeechRecognizerXf getInstance(Context c, SpeechListener listener) {
        if (instance == null) {
            initPaths(c);
            instance = new SpeechRecognizerXf();
            instance.context = c.getApplicationContext();
            instance.configureRecognizer();
        } else if (instance.recognizer == null) {
            instance.configureRecognizer();
        }

        instance.speechListener = listener;
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    //开始语音识别
    private void startListening() {
        int code = recognizer.startListening(recognizerListener);
        // A nonzero start code is reported as InitError, with the code in the message.
        if (code != 0) {
            if (speechListener != null) {
                speechListener.onErrorOfSpeech(new ErrorInfo(SpeechErrorEm.InitError, "start iflytek speech error. code:" + code));
            }

        }
    }

    //创建保存Wave文件的文件夹
    private void createDirectory() {
        try {
            File file = new File(speechDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //释放语音识别
    public void release() {
        if (null != recognizer) {
            // 退出时释放连接
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        speechListener = null;
    }

    //处理语音识别返回的结果数据
    private int resultCount = 0;
    /**
     * Takes the text from parseJsonText and the sn field from the same JSON. The running
     * resultCount is appended to sn to form the key, so a repeated sn does not replace an earlier
     * entry. The returned info carries only this chunk's text.
     */
    private ResultInfo handleResult(RecognizerResult results) {
        ResultInfo info = new ResultInfo();

        String text = parseJsonText(results.getResultString());
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        info.text = text;

        resultCount++;
        resultMap.put(sn + resultCount, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : resultMap.keySet()) {
            resultBuffer.append(resultMap.get(key));
        }

        return info;
    }

    //配置语音识别相关参数
    private void configureRecognizer() {
        // initListener reports success to the SpeechListener when the init code is 0.
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);

        // Clears any earlier parameter set before the individual values below are applied.
        recognizer.setParameter("params", null);
        // 设置听写引擎
        recognizer.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        recognizer.setParameter("result_type", "json");

        recognizer.setParameter("vad_bos", "5000"); //收音的超时截止间隔ms 即第一个字符与启动收音的间隔
        recognizer.setParameter("vad_eos", "10000"); //最后一个尾音与出现标点的停顿ms
        recognizer.setParameter("speech_timeout", "60000"); //用户长时间间隔内不说话,那么本次识别就断掉了

        recognizer.setParameter("asr_ptt", "1");
        // Audio is saved as wav at audioFilePath, the file that reset deletes and renameRecordFile
        // moves.
        recognizer.setParameter("audio_format", "wav");
        // 设置音频保存路径
        recognizer.setParameter("asr_audio_path", audioFilePath);
    }

    //初始化监听器
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (speechListener != null) {
                speechListener.onInitOfSpeech(code == 0);
            }
        }

    };

    //语音识别监听器
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
            // Folds the volume into 0..4; for example, 12 gives 2.
            int size = i % 5;
            if (size > 4) {
                size = 4;
            }
            if (speechListener != null) {
                speechListener.onVolumeChanged(size);
            }
        }

        @Override
        public void onBeginOfSpeech() {
            if (!speaking) {
                if (speechListener != null) {
                    speechListener.onBeginOfSpeech();
                }
            }

            speaking = false;
        }

        @Override
        public void onEndOfSpeech() {
            // Stops and notifies only when stopRequested is set. Otherwise listening restarts at
            // once, which keeps recognition continuous.
            if (stopRequested) {
                stopRecording();

                if (speechListener != null) {
                    speechListener.onEndOfSpeech();
                }
            } else {
                startListening();
            }
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Every result is forwarded whether or not it is the last.
            if (speechListener != null) {
                speechListener.onResultOfSpeech(handleResult(results));
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Recording stops and stored results are cleared before the error is reported. Codes
            // not listed in the switch map to Other.
            stopRecording();

            if (speechListener != null) {
                SpeechErrorEm em = SpeechErrorEm.Other;
                switch (error.getErrorCode()) {
                    case 10118:
                    case 10140:
                        em = SpeechErrorEm.NotSpeakOrLimit;
                        break;
                    case 20001:
                        em = SpeechErrorEm.NotNetworking;
                        break;
                    case 20006:
                        em = SpeechErrorEm.NotSpeakOrLimit;
                        break;
                }

                speechListener.onErrorOfSpeech(new ErrorInfo(em, error.getPlainDescription(true)));
            }
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };

    /**
     * Moves the fixed recording to name.wav. It returns false when the file is missing, the rename
     * fails, or an exception occurs.
     */
    public boolean renameRecordFile(Context context, String name) {
        Log.d("SpeechRecognizerXf", "renameSpeechFile: " + name + " paht:" + audioFilePath);
        try {
            File file = new File(audioFilePath);
            Log.d("SpeechRecognizerXf", "renameSpeechFile file: " + file.exists());
            if (file.exists()) {
                return file.renameTo(new File(getFilePath(context, name)));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Results are cleared and the previous recording is deleted before a new session starts.
     */
    public void reset() {
        resultMap.clear();

        File file = new File(audioFilePath);
        if (file.exists()) {
            file.delete();
        }
        stopRequested = false;
        startListening();
    }

    public void stopRecording() {
        stopRequested = true;
        if (recognizer != null) {
            recognizer.stopListening();
        }
        resultMap.clear();
    }

    /**
     * Concatenates the "w" of the first candidate in each "ws" entry's "cw" array. For example,
     * words "call" and "home" give "callhome". On malformed JSON it returns whatever was built
     * before the failure.
     */
    private String parseJsonText(String jsonText) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(jsonText);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret.toString();
    }

    public interface SpeechListener {
        void onInitOfSpeech(boolean isSuccess);

        void onBeginOfSpeech();

        void onEndOfSpeech();

        void onResultOfSpeech(ResultInfo info);

        void onVolumeChanged(int i);

        void onErrorOfSpeech(ErrorInfo error);
    }

    public class ResultInfo {
        public String text = "";
    }

    public enum SpeechErrorEm {
        None,
        InitError,
        NotSpeakOrLimit,
        NotNetworking,
        Other
    }

    /**
     * Carries the error kind and a readable message. The kind defaults to None only when the
     * fields are read before construction.
     */
    public class ErrorInfo {
        public SpeechErrorEm errorType = SpeechErrorEm.None;
        public String message = "";

        public ErrorInfo(SpeechErrorEm em, String msg) {
            this.errorType = em;
            this.message = msg;
        }
    }
}
