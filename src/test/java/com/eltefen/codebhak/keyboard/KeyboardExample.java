package com.eltefen.codebhak.keyboard;

import android.inputmethodservice.Keyboard;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the keyboard as its host does: -Dfield=text|number|date|phone picks the field and
 * -Dkeys=2325,2326,-5,32 the key codes pressed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nokeys")
public class KeyboardExample {
    @Test
    public void run() {
        String kind = System.getProperty("field", "text");
        int inputType = kind.equals("number") ? InputType.TYPE_CLASS_NUMBER
                : kind.equals("date") ? InputType.TYPE_CLASS_DATETIME
                : kind.equals("phone") ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        KeyboardHost host = new KeyboardHost(DictionaryKeyboard.class, inputType);
        for (String code : System.getProperty("keys", "").split(",")) {
            if (!code.isBlank()) {
                host.press(Integer.parseInt(code.trim()));
            }
        }
        StringBuilder keys = new StringBuilder();
        for (Keyboard.Key key : host.view().getKeyboard().getKeys()) {
            keys.append(key.label).append(' ');
        }
        System.out.println("\nField text: \"" + host.field.getText() + "\"");
        System.out.println("Keyboard shown: " + keys + (host.view().isShifted() ? "(shifted)" : ""));
    }
}
