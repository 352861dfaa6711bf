package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stand-in for the StateProgressBar library (not served): the states as text, "●" up to the current one. */
public class StateProgressBar extends TextView {
    public enum StateNumber { ONE, TWO }

    private String[] descriptions = {};
    private StateNumber current = StateNumber.ONE;

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStateDescriptionData(String[] descriptions) {
        this.descriptions = descriptions;
        show();
    }

    public void setCurrentStateNumber(StateNumber current) {
        this.current = current;
        show();
    }

    /**
     * Shows the states as text, unlike the library, which draws numbered circles on a plain View.
     */
    private void show() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < descriptions.length; i++) {
            text.append(i > 0 ? "   " : "").append(i <= current.ordinal() ? "● " : "○ ").append(descriptions[i]);
        }
        setText(text);
    }
}
