package com.eltefen.codebhak.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nokeys")
public class DictionaryKeyboardTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    public static class Punjabi extends DictionaryKeyboard {
        @Override
        public String getPackageName() {
            return "com.india.dictionary.punjabi";
        }
    }

    public static class Recording extends DictionaryKeyboard {
        final List<Integer> sounds = new ArrayList<>();
        boolean pickerShown;
        int hideRequests;

        @Override
        public Object getSystemService(String name) {
            if (!AUDIO_SERVICE.equals(name)) {
                return super.getSystemService(name);
            }
            return new AudioManager(this) {
                @Override
                public void playSoundEffect(int effectType) {
                    Recording.this.sounds.add(effectType);
                }
            };
        }

        @Override
        public void handleKeyboardList() {
            super.handleKeyboardList();
            this.pickerShown = true;
        }

        @Override
        public void requestHideSelf(int flags) {
            super.requestHideSelf(flags);
            this.hideRequests++;
        }
    }

    private static String labels(MyKeyboardView view) {
        StringBuilder labels = new StringBuilder();
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            labels.append(key.label);
        }
        return labels.toString();
    }

    @Test
    public void eachAppBuildsItsOwnLayoutsAndSpecialLabel() {
        KeyboardHost host = new KeyboardHost(Punjabi.class, TEXT);
        assertTrue(labels(host.view()).startsWith("ੳਅੲ"));
        host.press(-1);
        assertTrue(labels(host.view()).startsWith("ਚਛਜ"));
        host.press(-2);
        assertEquals("1234567890ਨੂੰਇੱਕਅ▼⌨⌫⏎", labels(host.view()));
    }

    @Test
    public void textFieldsGetTheMainKeyboardWithAutoCapsAndNumberFieldsTheDefault() {
        assertTrue(labels(new KeyboardHost(DictionaryKeyboard.class, InputType.TYPE_CLASS_NUMBER).view()).startsWith("1234"));
        KeyboardHost host = new KeyboardHost(DictionaryKeyboard.class, TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        assertTrue(labels(host.view()).startsWith("कखग"));
        host.startInput();
        assertTrue(host.view().isShifted());
        host.keyboard.onStartInput(new android.view.inputmethod.EditorInfo(), false);
        assertFalse(host.view().isShifted());
    }

    @Test
    public void keysCommitTheirCharactersAndTextInOneEdit() {
        KeyboardHost host = new KeyboardHost(DictionaryKeyboard.class, TEXT);
        host.press('क', 'ख', ' ');
        host.keyboard.onText("नमस्ते");
        host.press(-2, -1, 'h');
        assertEquals("कख नमस्तेH", host.field.getText().toString());
    }

    @Test
    public void backspaceAndSwipeLeftDeleteBeforeTheCursor() {
        KeyboardHost host = new KeyboardHost(DictionaryKeyboard.class, TEXT);
        host.press('क', 'ख', 'ग', -5);
        host.keyboard.swipeLeft();
        host.press(' ', -5);
        assertEquals("क", host.field.getText().toString());
    }

    @Test
    public void shiftSwapsLayoutsWhereTheAppHasAShiftedOneAndElseSetsTheFlag() {
        KeyboardHost host = new KeyboardHost(DictionaryKeyboard.class, TEXT);
        Keyboard main = host.view().getKeyboard();
        host.press(-1);
        assertSame(main, host.view().getKeyboard());
        assertTrue(host.view().isShifted());
        host.press(-1);
        assertFalse(host.view().isShifted());
        KeyboardHost punjabi = new KeyboardHost(Punjabi.class, TEXT);
        punjabi.press(-1, -1);
        assertTrue(labels(punjabi.view()).startsWith("ੳਅੲ"));
    }

    @Test
    public void modeChangeCyclesDefaultMainQwertyAndLabelsOnlyTheDefault() {
        KeyboardHost host = new KeyboardHost(DictionaryKeyboard.class, InputType.TYPE_CLASS_PHONE);
        host.press(-2);
        assertEquals("कखगघङचछजझञ⇧⇄␣⌫⏎", labels(host.view()));
        host.press(-2);
        assertTrue(labels(host.view()).startsWith("qwertyuiop"));
        host.press(-2);
        assertEquals("1234567890एकखग▼⌨⌫⏎", labels(host.view()));
        host.press(-2, -1);
        assertEquals("कखगघङचछजझञ⇧⇄␣⌫⏎", labels(host.view()));
    }

    @Test
    public void doneSendsEnterThePickerOpensAndCloseAndSwipeDownHide() {
        KeyboardHost host = new KeyboardHost(Recording.class, TEXT);
        host.press('क', -4, -7);
        assertEquals("क\n", host.field.getText().toString());
        assertTrue(((Recording) host.keyboard).pickerShown);
        host.press(-3);
        host.keyboard.swipeDown();
        assertEquals(2, ((Recording) host.keyboard).hideRequests);
    }

    @Test
    public void eachKeyPlaysItsSound() {
        KeyboardHost host = new KeyboardHost(Recording.class, TEXT);
        host.press(10, -5, ' ', 'क');
        assertEquals(List.of(AudioManager.FX_KEYPRESS_RETURN, AudioManager.FX_KEYPRESS_DELETE,
                AudioManager.FX_KEYPRESS_SPACEBAR, AudioManager.FX_KEYPRESS_STANDARD), ((Recording) host.keyboard).sounds);
    }
}
