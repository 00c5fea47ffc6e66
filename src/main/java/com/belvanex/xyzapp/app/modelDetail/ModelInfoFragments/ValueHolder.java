/*
 * Wraps one string set at construction and returns it unchanged.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

public class ValueHolder {
    private String text;

    public ValueHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
