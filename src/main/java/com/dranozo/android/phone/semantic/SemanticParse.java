/*
 * Wraps a shared semantic parser for text. The first construction loads the "cn" grammar asset
 * into a static string and passes it to SemanticParser.getInstance. Callers feed text with
 * feedInput, check hasResult, then call parse, or call parse(text) and read getResult. Every
 * method does nothing or returns null or false when the parser is null.
 */
package com.dranozo.android.phone.semantic;

import android.content.Context;

import java.io.InputStream;

import app.semantic.parser.SemanticParser;
import parser.BaseSemanticParser;

public class SemanticParse {

    public enum SemanticParseType {
        none,
        command,
        time,
        alarm,
        repeat //重复提醒
    }

    public enum SemanticCommandType {
        none,
        save,
        close,
        level
    }

    /**
     * Shared by all instances and loaded only once. If loading failed it stays null, so the next
     * construction tries again.
     */
    private static String grammarText;

    private BaseSemanticParser parser;

    public SemanticParse(Context context) {

        if (SemanticParse.grammarText == null) {
            SemanticParse.grammarText = loadGrammar(context, "cn");
        }

        parser = SemanticParser.getInstance(grammarText);
    }

    public SemanticResult parse() {
        if (parser == null) {
            return null;
        }
        return parser.parse();
    }

    public SemanticResult parse(String text) {
        feedInput(text);
        return parse();
    }

    public SemanticResult getResult() {
        if (parser == null) {
            return null;
        }
        return parser.getResult();
    }

    /**
     * After a repeat result: whether the text also asks for a reminder. If so, the result's value
     * becomes the alarm trigger (the recurrence rule was read before).
     */
    public boolean hasRepeatAlarm() {
        if (parser == null || parser.getResult() == null) {
            return false;
        }
        return parser.parseAlarm();
    }

    /**
     * The parser works on the device only, so it parses the same way in either mode.
     */
    public void setOnlineMode(boolean online) {
    }

    private String loadGrammar(Context context, String language) {
        // With "cn" this opens "semantic/TimeExp_cn.m" from the app assets.
        String assetsPath = "semantic/TimeExp_" + language + ".m";
        try {
            InputStream inputStream = context.getAssets().open(assetsPath);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            String grammarText = new String(buffer);

            return grammarText;
        } catch (Exception e) {
            return null;
        }
    }

    public void feedInput(String content) {
        // Null or empty text is dropped before it reaches the parser.
        if (content == null || content.isEmpty() || parser == null) {
            return;
        }
        parser.feedInput(content);
    }

    public boolean hasResult() {
        if (parser == null) {
            return false;
        }
        return parser.hasResult();
    }

    public void setFlag(boolean flag) {
        if (parser == null) {
            return;
        }
        parser.setFlag(flag);
    }
}
