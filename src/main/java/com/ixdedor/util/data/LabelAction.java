/*
 * Couples a display label with the Action to run for it; toString gives the label, so string
 * conversion shows it.
 */
package com.ixdedor.util.data;

import android.content.Context;

import com.ixdedor.util.Logger;

public class LabelAction
{
    private static Logger logger = Logger.getLogger(LabelAction.class);
    
    protected String label;
    protected Action action;

    /**
     * Leaves label and action null.
     */
    public LabelAction() {
    }
    
    /**
     * Without an action, a placeholder is made that toasts the label; getLabel is read when it
     * runs, so a later setLabel changes the message.
     */
    public LabelAction(CharSequence label) {
        this.label = toNullableString(label);
        this.action = new Action() {
            public void execute(Context ctx) {
                toast("Placeholder action for: : " + getLabel(), ctx);
            }
        };
    }

    public LabelAction(CharSequence label, Action action) {
        this.label = toNullableString(label);
        this.action = action;
    }
    
    /**
     * Keeps null as null instead of the text "null".
     */
    private String toNullableString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
    public Action getAction() {
        return action;
    }
    
    public String toString() {
        return getLabel();
    }
    
    public String toStringFull() {
        final StringBuffer sb = new StringBuffer();
        sb.append("LabelAction");
        sb.append("{label='").append(label).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
