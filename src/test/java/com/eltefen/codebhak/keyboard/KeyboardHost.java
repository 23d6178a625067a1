package com.eltefen.codebhak.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the keyboard: a focused field in an activity, its connection bound to
 * the input method, input started on it and the soft input shown. Needs the "nokeys" qualifier.
 */
final class KeyboardHost {
    final EditText field;
    final DictionaryKeyboard keyboard;
    final InputMethod host;

    KeyboardHost(Class<? extends DictionaryKeyboard> service, int inputType) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        this.field = new EditText(controller.get());
        this.field.setInputType(inputType);
        controller.get().setContentView(this.field);
        this.field.requestFocus();
        this.keyboard = Robolectric.buildService(service).create().get();
        this.host = (InputMethod) this.keyboard.onCreateInputMethodInterface();
        this.host.bindInput(new InputBinding(this.startInput(), null, 0, 0));
        this.startInput();
        ReflectionHelpers.callInstanceMethod(this.keyboard.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        this.host.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts input on the field again, as the host does when it gains focus; returns the new connection.
     */
    InputConnection startInput() {
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = this.field.onCreateInputConnection(editorInfo);
        if (this.keyboard.getCurrentInputBinding() != null) {
            this.host.startInput(connection, editorInfo);
        }
        return connection;
    }

    MyKeyboardView view() {
        ViewGroup inputArea = this.keyboard.getWindow().getWindow().getDecorView().findViewById(android.R.id.inputArea);
        return (MyKeyboardView) inputArea.getChildAt(0);
    }

    void press(int... codes) {
        for (int code : codes) {
            this.keyboard.onKey(code, new int[]{code});
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
