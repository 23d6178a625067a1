/*
 * Drives DictionaryKeyboard under Robolectric by acting as the host app and system. start() builds
 * an activity holding one focused EditText, creates the keyboard service, binds and starts input,
 * and shows its window. run() reads the field type and key codes from system properties, feeds the
 * keys through onKey, and prints the field text and key labels. start() must run first, since the
 * other methods read the fields it sets.
 */
package com.eltefen.codebhak.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part for the keyboard; run() is the README's example. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nokeys")
public class KeyboardExample {
    EditText field;
    DictionaryKeyboard keyboard;
    InputMethod host;

    KeyboardExample start(Class<? extends DictionaryKeyboard> service, int inputType) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        this.field = new EditText(controller.get());
        this.field.setInputType(inputType);
        controller.get().setContentView(this.field);
        this.field.requestFocus();
        this.keyboard = Robolectric.buildService(service).create().get();
        this.host = (InputMethod) this.keyboard.onCreateInputMethodInterface();
        // No binding exists yet, so this startInput() call only creates the connection to bind.
        this.host.bindInput(new InputBinding(this.startInput(), null, 0, 0));
        // Now that a binding exists, this second call also starts input on the host.
        this.startInput();
        // The window gets a token through reflection, without which showing it would fail.
        ReflectionHelpers.callInstanceMethod(this.keyboard.getWindow(), "setToken", ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        this.host.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        controller.windowFocusChanged(true);
        // Runs work posted to the main looper so the keyboard view is in place on return.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    InputConnection startInput() {
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = this.field.onCreateInputConnection(editorInfo);
        if (this.keyboard.getCurrentInputBinding() != null) {
            this.host.startInput(connection, editorInfo);
        }
        return connection;
    }

    MyKeyboardView view() {
        // The keyboard view is taken as the first child of the window's input area.
        return (MyKeyboardView) ((ViewGroup) this.keyboard.getWindow().getWindow().getDecorView().findViewById(android.R.id.inputArea)).getChildAt(0);
    }

    String labels() {
        StringBuilder labels = new StringBuilder();
        for (Keyboard.Key key : this.view().getKeyboard().getKeys()) {
            labels.append(key.label);
        }
        return labels.toString();
    }

    void press(int... codes) {
        for (int code : codes) {
            // Each code is passed as its own one-element key code array.
            this.keyboard.onKey(code, new int[]{code});
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        String field = System.getProperty("field", "text");
        // Unknown or absent values fall back to multi-line text, while "phone" gives
        // TYPE_CLASS_PHONE.
        this.start(DictionaryKeyboard.class, field.equals("number") ? InputType.TYPE_CLASS_NUMBER
                : field.equals("date") ? InputType.TYPE_CLASS_DATETIME : field.equals("phone") ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The default "" splits to one blank entry, which is skipped, and "97, 98" presses 97,
        // then 98.
        for (String code : System.getProperty("keys", "").split(",")) {
            if (!code.isBlank()) {
                this.press(Integer.parseInt(code.trim()));
            }
        }
        System.out.println("\nField text: \"" + this.field.getText() + "\"\nKeyboard shown: " + this.labels() + (this.view().isShifted() ? " (shifted)" : ""));
    }
}
