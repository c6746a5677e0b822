package parser;

import com.dranozo.android.phone.semantic.SemanticResult;

/**
 * A semantic parser: text is fed with feedInput, hasResult tells whether there is text to parse,
 * and parse() parses it.
 */
public abstract class BaseSemanticParser {

    public String input;

    public abstract SemanticResult parse(String text);

    public abstract SemanticResult getResult();

    public abstract void setPreferFuture(boolean preferFuture);

    public abstract boolean parseAlarm();

    public void feedInput(String text) {
        input = text;
    }

    public boolean hasResult() {
        return input != null && !input.isEmpty();
    }

    public SemanticResult parse() {
        return parse(input);
    }

    /**
     * The flag makes times without a date or year fall in the future.
     */
    public void setFlag(boolean flag) {
        setPreferFuture(flag);
    }
}
