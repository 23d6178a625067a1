/*
 * ownLabels remembers the labels replaced by the last setSpecKey call, so each call can undo the
 * previous one before it applies the next.
 */
package com.eltefen.codebhak.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/** A spec key relabels the current keyboard's keys of its code; null gives back their own labels. */
public class MyKeyboardView extends KeyboardView {
    private final Map<Keyboard.Key, CharSequence> ownLabels = new HashMap<>();

    public MyKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpecKey(SpecKey specKey) {
        // Restoring first keeps calls from stacking: spec A and then spec B leaves no key with A's
        // label, and the labels saved next are the keyboard's own.
        for (Map.Entry<Keyboard.Key, CharSequence> own : this.ownLabels.entrySet()) {
            own.getKey().label = own.getValue();
        }
        this.ownLabels.clear();
        if (specKey != null) {
            for (Keyboard.Key key : this.getKeyboard().getKeys()) {
                // Only the first code counts. getKeyboard() must not be null when a spec key is
                // given.
                if (key.codes[0] == specKey.code) {
                    this.ownLabels.put(key, key.label);
                    key.label = specKey.label;
                }
            }
        }
        this.invalidateAllKeys();
    }

    public static class SpecKey {
        final int code;
        final String label;

        public SpecKey(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }
}
