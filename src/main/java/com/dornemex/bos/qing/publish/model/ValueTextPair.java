package com.dornemex.bos.qing.publish.model;

/**
 * A value with its display text, such as a user id and the user's name.
 */
public class ValueTextPair {

    /**
     * The value is the key, such as a user id; the text is only for display.
     */
    private String value;

    private String text;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }
}
