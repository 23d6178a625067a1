/*
 * Drives DictionaryKeyboard through a KeyboardExample host with a text field, pressing key codes
 * and reading the joined key labels and the field's text. The subclasses change only what a test
 * needs. Punjabi and Marathi report another package name to get that app's layouts. Recording
 * records sound effects and counts picker openings and hide requests, while the real behaviour
 * still runs.
 */
package com.eltefen.codebhak.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nokeys")
public class DictionaryKeyboardTest {
    /**
     * A multi-line text field with no caps flag, so the main layout starts unshifted.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    /**
     * The main layout's labels in key order, as labels() joins them.
     */
    private static final String NEPALI = "कखगघङच⇧⇄␣⌫⏎";

    public static class Punjabi extends DictionaryKeyboard {
        @Override
        public String getPackageName() {
            return "com.india.dictionary.punjabi";
        }
    }

    public static class Marathi extends DictionaryKeyboard {
        @Override
        public String getPackageName() {
            return "com.india.dictionary.marathi";
        }
    }

    public static class Recording extends DictionaryKeyboard {
        final List<Integer> sounds = new ArrayList<>();
        int pickers;
        int hides;

        @Override
        public Object getSystemService(String name) {
            // Other services pass through; audio gets a manager whose playSoundEffect records the
            // effect type.
            return !AUDIO_SERVICE.equals(name) ? super.getSystemService(name) : new AudioManager(this) {
                @Override
                public void playSoundEffect(int effectType) {
                    Recording.this.sounds.add(effectType);
                }
            };
        }

        @Override
        public void handleKeyboardList() {
            super.handleKeyboardList();
            this.pickers++;
        }

        @Override
        public void requestHideSelf(int flags) {
            super.requestHideSelf(flags);
            this.hides++;
        }
    }

    @Test
    public void eachAppBuildsItsLayoutsAndSpecialLabel() {
        KeyboardExample host = new KeyboardExample().start(Punjabi.class, TEXT);
        assertTrue(host.labels().startsWith("ੳਅੲ"));
        // -1 is Keyboard's KEYCODE_SHIFT, which for this app swaps in a shifted layout. -2 then
        // changes mode to a number row that carries the app's own labels.
        host.press(-1);
        assertTrue(host.labels().startsWith("ਚਛਜ"));
        host.press(-2);
        assertEquals("1234567890ਨੂੰਇੱਕਅ▼⌨⌫⏎", host.labels());
    }

    @Test
    public void textFieldsGetTheMainKeyboardWithAutoCapsAndNumberFieldsTheDefault() {
        // Number fields get the default layout. A text field with CAP_SENTENCES opens on the main
        // layout, and starting input shifts it.
        assertTrue(new KeyboardExample().start(DictionaryKeyboard.class, InputType.TYPE_CLASS_NUMBER).labels().startsWith("1234"));
        KeyboardExample host = new KeyboardExample().start(DictionaryKeyboard.class, TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        assertEquals(NEPALI, host.labels());
        host.startInput();
        assertTrue(host.view().isShifted());
        // A blank EditorInfo asks for no caps, so shift is cleared.
        host.keyboard.onStartInput(new EditorInfo(), false);
        assertFalse(host.view().isShifted());
        host.field.setInputType(InputType.TYPE_CLASS_PHONE);
        host.startInput();
        assertTrue(host.labels().startsWith("1234"));
    }

    @Test
    public void keysCommitTheirCharactersAndTextInOneEdit() {
        KeyboardExample host = new KeyboardExample().start(DictionaryKeyboard.class, TEXT);
        host.press('क', 'ख', ' ');
        host.keyboard.onText("नमस्ते");
        // A mode change from the main layout goes to qwerty, as the cycle test shows, and shift
        // then makes h commit as H. onText puts the whole word in as one edit.
        host.press(-2, -1, 'h');
        assertEquals("कख नमस्तेH", host.field.getText().toString());
    }

    @Test
    public void backspaceAndSwipeLeftDeleteBeforeTheCursor() {
        KeyboardExample host = new KeyboardExample().start(DictionaryKeyboard.class, TEXT);
        host.press('क', 'ख', 'ग', -5);
        host.keyboard.swipeLeft();
        host.press(' ', -5);
        // Trace: कखग, then delete leaves कख, swipe left leaves क, and space then delete leave क
        // again.
        assertEquals("क", host.field.getText().toString());
    }

    @Test
    public void shiftSwapsLayoutsWhereTheAppHasAShiftedOneAndElseSetsTheFlag() {
        KeyboardExample host = new KeyboardExample().start(DictionaryKeyboard.class, TEXT);
        // This app has no shifted layout, so the labels stay and only the shifted flag changes: on
        // with the first press, off with the second.
        host.press(-1);
        assertEquals(NEPALI, host.labels());
        assertTrue(host.view().isShifted());
        host.press(-1);
        assertFalse(host.view().isShifted());
        KeyboardExample punjabi = new KeyboardExample().start(Punjabi.class, TEXT);
        // Two shifts bring Punjabi back to its main layout. One shift gives Marathi a layout
        // starting अआइ.
        punjabi.press(-1, -1);
        assertTrue(punjabi.labels().startsWith("ੳਅੲ"));
        KeyboardExample marathi = new KeyboardExample().start(Marathi.class, TEXT);
        marathi.press(-1);
        assertTrue(marathi.labels().startsWith("अआइ"));
    }

    @Test
    public void modeChangeCyclesDefaultMainQwertyAndLabelsOnlyTheDefault() {
        KeyboardExample host = new KeyboardExample().start(DictionaryKeyboard.class, InputType.TYPE_CLASS_PHONE);
        // The cycle from a phone field is default, main, qwerty, default, main. Only the default
        // carries the app's extra labels.
        host.press(-2);
        assertEquals(NEPALI, host.labels());
        host.press(-2);
        assertTrue(host.labels().startsWith("qwertyuiop"));
        host.press(-2);
        assertEquals("1234567890एकखग▼⌨⌫⏎", host.labels());
        host.press(-2);
        assertEquals(NEPALI, host.labels());
    }

    @Test
    public void doneSendsEnterThePickerOpensAndCloseAndSwipeDownHide() {
        KeyboardExample host = new KeyboardExample().start(Recording.class, TEXT);
        Recording keyboard = (Recording) host.keyboard;
        List<Integer> enter = new ArrayList<>();
        host.field.setOnEditorActionListener((field, action, event) -> enter.add(event.getAction()));
        // -4 and -3 are Keyboard's KEYCODE_DONE and KEYCODE_CANCEL. The field keeps only क, enter
        // arrives as a down and an up event, the picker opens once and two hide requests are made.
        host.press('क', -4, -7, -3);
        keyboard.swipeDown();
        assertEquals("क", host.field.getText().toString());
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), enter);
        assertEquals(1, keyboard.pickers);
        assertEquals(2, keyboard.hides);
    }

    @Test
    public void eachKeyPlaysItsSound() {
        KeyboardExample host = new KeyboardExample().start(Recording.class, TEXT);
        // 10 is the newline code. Each key plays its own effect in order: return, delete,
        // spacebar, standard.
        host.press(10, -5, ' ', 'क');
        assertEquals(List.of(AudioManager.FX_KEYPRESS_RETURN, AudioManager.FX_KEYPRESS_DELETE,
                AudioManager.FX_KEYPRESS_SPACEBAR, AudioManager.FX_KEYPRESS_STANDARD), ((Recording) host.keyboard).sounds);
    }
}
