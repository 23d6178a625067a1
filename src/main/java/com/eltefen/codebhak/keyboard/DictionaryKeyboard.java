/*
 * Runs an input method whose letter layout depends on the running app's package name.
 * onInitializeInterface looks up a layout id, an optional shifted layout id and a special-key
 * label, then builds those keyboards plus fixed QWERTY and default layouts. onStartInput picks the
 * main or default keyboard from the editor's input class, and onCreateInputView shows it. onKey
 * plays a sound, sends delete, shift, cancel, done, picker and mode-change codes to their
 * handlers, and commits any other code as one character. Shift follows the editor's caps mode on
 * the main keyboard, and the shift key toggles capsLockOn.
 */
package com.eltefen.codebhak.keyboard;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import core.common.app.R;

import java.util.Objects;

public class DictionaryKeyboard extends InputMethodService implements MyKeyboardView.OnKeyboardActionListener {

    /**
     * Null until onCreateInputView runs. handleShift, updateShiftState and the mode-change branch
     * check for that first.
     */
    private MyKeyboardView keyboardView;
    private Keyboard mainKeyboard;
    private Keyboard shiftedKeyboard;
    private Keyboard qwertyKeyboard;
    private Keyboard defaultKeyboard;
    private Keyboard currentKeyboard;
    /**
     * Resource id of the shifted layout, or 0 when the package has none. isShiftableKeyboard
     * treats 0 as "no shifted keyboard", and onInitializeInterface then leaves shiftedKeyboard
     * null.
     */
    private int shiftedLayout;
    private boolean capsLockOn;
    /**
     * Time of the last counted shift toggle in milliseconds, or 0 right after a double toggle.
     * Only toggleCapsLock reads or writes it.
     */
    private long lastShiftToggleTime;
    /**
     * Attached to the view only while defaultKeyboard is showing. The mode-change branch sets it
     * or clears it on each switch.
     */
    private MyKeyboardView.SpecKey specKey;
    /**
     * Replaced with an empty builder at each onStartInput. Only handleBackspace reads and trims
     * it.
     */
    private StringBuilder composingText = new StringBuilder();

    /**
     * A down and then an up event, so the editor sees one complete press.
     */
    private void sendKeyDownUp(int key) {
        this.debug("keyDownUp");
        this.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        this.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /**
     * Enter (10), delete and space (32) get their own AudioManager effect, and every other key the
     * standard one.
     */
    private void playKeySound(int primaryCode) {
        int soundCategory;
        AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Codes 10 and 32 are the character codes for newline and space, and they match the
        // characters these keys commit.
        switch (primaryCode) {
            case 10:
                soundCategory = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case Keyboard.KEYCODE_DELETE:
                soundCategory = AudioManager.FX_KEYPRESS_DELETE;
                break;
            case 32:
                soundCategory = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            default:
                soundCategory = AudioManager.FX_KEYPRESS_STANDARD;
        }
        am.playSoundEffect(soundCategory);
    }

    private void handleCharacter(int primaryCode) {
        this.debug(String.format("handleCharacter %c", (char) primaryCode));
        // Upper-casing depends on the view's shift flag, not on capsLockOn. When the input view is
        // hidden the code is committed unchanged.
        if (this.isInputViewShown() && this.keyboardView.isShifted()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        // The argument 1 puts the cursor just after the inserted character.
        this.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);

    }

    /**
     * When there is composing text, its last char is dropped and the composition is rewritten.
     * Otherwise a KEYCODE_DEL press goes to the editor. Shift state is re-read afterwards
     * because the cursor has moved.
     */
    public void handleBackspace() {
        int size = this.composingText.length();
        if (size > 0) {
            this.composingText.delete(size - 1, size);
            this.getCurrentInputConnection().setComposingText(this.composingText, 1);
        } else {
            this.sendKeyDownUp(KeyEvent.KEYCODE_DEL);
        }
        this.updateShiftState(this.getCurrentInputEditorInfo());
    }

    public void debug(String message) {
        Log.d("Keying", message);
    }

    private void toggleCapsLock() {
        // Example with a shifted layout: on mainKeyboard, capsLockOn goes from false to true and
        // the view swaps to shiftedKeyboard. The local variable then points to shiftedKeyboard, so
        // neither setShifted call runs. With shiftedLayout 0 the view stays on mainKeyboard and
        // mainKeyboard.setShifted(true) marks it shifted instead.
        Keyboard currentKeyboard = keyboardView.getKeyboard();
        capsLockOn = !capsLockOn;
        this.debug("checkToggleCapsLock,toggling");
        if (this.isShiftableKeyboard(currentKeyboard)) {
            currentKeyboard = capsLockOn ? this.shiftedKeyboard : this.mainKeyboard;
            this.keyboardView.setKeyboard(currentKeyboard);
        }
        if (this.mainKeyboard == currentKeyboard) {
            this.mainKeyboard.setShifted(capsLockOn);
        }
        if (this.qwertyKeyboard == currentKeyboard) {
            this.qwertyKeyboard.setShifted(capsLockOn);
        }
        this.keyboardView.invalidateAllKeys();

        // A second toggle within 800 ms resets the timer
        final long when = System.currentTimeMillis();
        // Example: toggles at 1000 and 1500 ms give 1000+800 > 1500, so the time is stored as 0. A
        // third toggle at 1700 sees 0+800 < 1700 and stores 1700 again.
        if (this.lastShiftToggleTime + 800 > when) {
            this.debug("checkToggleCapsLock,toggling");
            this.lastShiftToggleTime = 0;
        } else {
            this.lastShiftToggleTime = when;
        }
    }

    /**
     * Shift is ignored on defaultKeyboard and on any keyboard not listed here.
     */
    private void handleShift() {
        this.debug("handleShift");
        if (this.keyboardView == null) {
            return;
        }
        Keyboard currentKeyboard = keyboardView.getKeyboard();
        if (mainKeyboard == currentKeyboard ||
                qwertyKeyboard == currentKeyboard ||
                shiftedKeyboard == currentKeyboard) {
            this.debug("handleShift,qwerty");
            toggleCapsLock();
        }
    }

    public void handleClose() {
        // Asks the system to hide the window and then lets the view close any popups or previews
        // it has open.
        this.requestHideSelf(0);
        this.keyboardView.closing();
    }

    /**
     * True only when a shifted layout exists and the given keyboard is mainKeyboard or
     * shiftedKeyboard. QWERTY is shifted in place instead of being swapped.
     */
    private boolean isShiftableKeyboard(Keyboard keyboard) {
        if (this.shiftedKeyboard == null) {
            return false;
        }
        if (keyboard == mainKeyboard || keyboard == shiftedKeyboard) {
            return shiftedLayout != 0;
        }
        return false;
    }

    /**
     * Only acts while mainKeyboard is showing. An editor with TYPE_NULL input gets caps off.
     * Otherwise a non-zero getCursorCapsMode result, meaning the editor wants caps at the cursor,
     * turns shift on. The result also overwrites capsLockOn.
     */
    private void updateShiftState(EditorInfo currentInputEditorInfo) {
        if (currentInputEditorInfo == null || this.keyboardView == null) {
            return;
        }
        Keyboard currentKeyboard = this.keyboardView.getKeyboard();
        if (this.mainKeyboard != currentKeyboard) {
            return;
        }
        boolean caps = false;
        if (currentInputEditorInfo.inputType != InputType.TYPE_NULL) {
            caps = this.getCurrentInputConnection().getCursorCapsMode(currentInputEditorInfo.inputType) != 0;
        }
        capsLockOn = caps;
        this.keyboardView.setShifted(capsLockOn);
    }

    /**
     * Sends a whole press of Enter, so editors that act on key-up see it too.
     */
    public void handleDone() {
        this.sendKeyDownUp(KeyEvent.KEYCODE_ENTER);
    }

    public void handleKeyboardList() {
        final InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        im.showInputMethodPicker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.debug("onCreate");
        this.getResources().getString(R.string.word_separators);

    }

    @Override
    public View onCreateInputView() {
        this.debug("onCreateInputView");
        keyboardView = (MyKeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.setKeyboard(this.currentKeyboard);
        return keyboardView;
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        this.debug("onFinishInput");
    }

    @Override
    public void onInitializeInterface() {
        this.debug("onInitializeInterface");

        // getKeyboardBundle builds a new bundle on each of the three calls. For a package missing
        // from its table the bundle is empty, so both ids read as 0 and the label as null.
        int layoutKey = getKeyboardBundle(getPackageName()).getInt("LayoutKeybiard");
        shiftedLayout = getKeyboardBundle(getPackageName()).getInt("ShiftedKeybiard");
        String toggleButtonLabel = getKeyboardBundle(getPackageName()).getString("TaggleButtonLabel");
        // The special key cycles layouts like the mode key.
        this.specKey = new MyKeyboardView.SpecKey(Keyboard.KEYCODE_MODE_CHANGE, toggleButtonLabel);
        // qwertyKeyboard and defaultKeyboard are the same for every package. Only the main and
        // shifted layouts and the special-key label vary.
        this.qwertyKeyboard = new Keyboard(this, R.xml.qwerty_np_eng);
        this.mainKeyboard = new Keyboard(this, layoutKey);
        this.defaultKeyboard = new Keyboard(this, R.xml.keyboard_def);
        if (this.shiftedLayout != 0) {
            this.shiftedKeyboard = new Keyboard(this, shiftedLayout);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] codes) {
        // The sound plays before routing, so every code gets one, including codes that do nothing.
        this.playKeySound(primaryCode);
        this.debug(String.format("onKey %c %d", (char) primaryCode, primaryCode));
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                this.handleBackspace();
                return;

            case Keyboard.KEYCODE_SHIFT:
                this.handleShift();
                return;

            case Keyboard.KEYCODE_CANCEL:
                this.handleClose();
                return;

            case Keyboard.KEYCODE_DONE:
                this.handleDone();
                return;

            // key that opens the input method picker
            case -7:
                this.handleKeyboardList();
                return;
            case Keyboard.KEYCODE_MODE_CHANGE:
                // Without a view there is no current keyboard to compare, so the mode code is
                // committed like any other character.
                if (keyboardView == null) {
                    this.handleCharacter(primaryCode);
                    return;
                }
                Keyboard currentKeyboard = keyboardView.getKeyboard();
                Keyboard newKeyboard = defaultKeyboard;

                // Mode cycles default to main to QWERTY, then back to default. Any other current
                // keyboard, QWERTY or shiftedKeyboard, goes to default. Example: from
                // shiftedKeyboard one press shows defaultKeyboard with shift cleared and the
                // special key shown.
                if (currentKeyboard == defaultKeyboard)
                    newKeyboard = mainKeyboard;
                else if (currentKeyboard == mainKeyboard)
                    newKeyboard = qwertyKeyboard;
                keyboardView.setKeyboard(newKeyboard);
                //keyboard reset shift
                if (newKeyboard == defaultKeyboard) {
                    newKeyboard.setShifted(false);
                    keyboardView.setSpecKey(specKey);
                } else {
                    keyboardView.setSpecKey(null);
                }
                return;
            default:
                this.handleCharacter(primaryCode);
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onStartInput(EditorInfo currentInputEditorInfo, boolean restarting) {
        super.onStartInput(currentInputEditorInfo, restarting);
        this.debug("onStartInput");
        //reset
        this.composingText = new StringBuilder();
        // requireNonNull throws NullPointerException for a null EditorInfo. The mask keeps only
        // the class bits, so TYPE_CLASS_NUMBER with the decimal flag still selects
        // defaultKeyboard.
        int inputType = Objects.requireNonNull(currentInputEditorInfo).inputType & InputType.TYPE_MASK_CLASS;
        switch (inputType) {
            case InputType.TYPE_CLASS_TEXT:
                this.currentKeyboard = mainKeyboard;
                break;
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
            case InputType.TYPE_CLASS_PHONE:
                this.currentKeyboard = this.defaultKeyboard;
                break;

            default:
                this.currentKeyboard = mainKeyboard;
        }
        // A view made for an earlier field shows this field's keyboard too.
        if (this.keyboardView != null) {
            this.keyboardView.setKeyboard(this.currentKeyboard);
        }
        // Runs after the keyboard is set because updateShiftState only acts when mainKeyboard is
        // showing.
        this.updateShiftState(currentInputEditorInfo);

    }

    @Override
    public void onText(CharSequence text) {
        this.debug("onText");
        final InputConnection ic = this.getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        // The batch edit groups the commit into one change for the editor. Shift is then re-read
        // because the cursor has moved.
        ic.beginBatchEdit();
        ic.commitText(text, 1);

        ic.endBatchEdit();
        this.updateShiftState(this.getCurrentInputEditorInfo());
    }

    @Override
    public void swipeDown() {
        this.debug("swipeDown");
        this.handleClose();
    }

    @Override
    public void swipeLeft() {
        this.debug("swipeLeft");
        this.handleBackspace();
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }

    /**
     * The key names, including their spelling, must match the strings read in
     * onInitializeInterface. A shifted id of 0 means the package has no shifted layout. Some
     * packages share a main layout, such as the two entries using keyboard_yi and the two using
     * keyboard_hindi, and differ only in label.
     */
    private Bundle getKeyboardBundle(String packageName) {
        Bundle bundle = new Bundle();
        System.out.print("Service DictionaryKeyboard run in package " + packageName);
        switch (packageName) {
            case "com.nepal.dictionary.nepalian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_nep);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "एकखग");
                break;

            case "com.hindi.dictionary.hindian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_hindi);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "एकखग");
                break;
            case "com.india.dictionary.marathi":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_hindi);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "अबक");
                break;
            case "com.india.dictionary.punjabi":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_pa);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_pa_shifted);
                bundle.putString("TaggleButtonLabel", "ਨੂੰਇੱਕਅ");
                break;
            case "com.india.dictionary.kannada":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_kan);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_kan_shifted);
                bundle.putString("TaggleButtonLabel", "ಎಬಿಸಿ");
                break;
            case "com.bangladesh.dictionary.bengali":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_bn);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_bn_shift);
                bundle.putString("TaggleButtonLabel", "কখগ");
                break;
            case "com.persia.dictionary.persian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_fa);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "ب ک د");
                break;
            case "com.india.dictionary.urdu":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_ur);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", " ب، سی");
                break;
            case "com.israel.dictionary.hebrew":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_yi);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "א ב ג");
                break;
            case "com.israel.dictionary.yiddish":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_yi);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "אַבק");
                break;
            case "com.tamils.dictionary.tamil":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_tm);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_tm_shifted);
                bundle.putString("TaggleButtonLabel", "ஏபிசி");
                break;
            case "com.amharic.dictionary.amharic":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_am);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_am_shifted);
                bundle.putString("TaggleButtonLabel", "ሀለሐ");
                break;
            case "com.korea.dictionary.korean":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_ko);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_ko_shifted);
                bundle.putString("TaggleButtonLabel", "알파벳");
                break;
            case "com.gujarati.dictionary.indian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_gu);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_gu_shifted);
                bundle.putString("TaggleButtonLabel", "એબીસી");
                break;
            case "com.armenia.dictionary.armenian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_arm);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "ԱԲԳ");
                break;
            case "com.myanmar.dictionary.burmese":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_my);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_my_shifted);
                bundle.putString("TaggleButtonLabel", "တစ်ခcကို");
                break;
            case "com.srilanka.dictionary.sinhala":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_si);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_si_shifted);
                bundle.putString("TaggleButtonLabel", "ඒබීසී");
                break;
            case "com.thailand.dictionary.thai":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_th);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_th_shifted);
                bundle.putString("TaggleButtonLabel", "เอบีซี");
                break;
            case "com.kurdish.dictionary.kurdish":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_ku);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_ku_shifted);
                bundle.putString("TaggleButtonLabel", "ABC");
                break;
            case "com.slovakia.dictionary.slovak":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_sk);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "ABC");
                break;
            case "com.greece.dictionary.greek":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_gre);
                bundle.putInt("ShiftedKeybiard", R.xml.keyboard_gre_shifted);
                bundle.putString("TaggleButtonLabel", "αβγ");
                break;
            case "com.georgia.dictionary.georgian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_ge);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "აბგ");
                break;
            case "com.lao.dictionary.Laotian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_lao);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "ກ\u200bຂ\u200bຄ");
                break;
            case "com.albania.dictionary.albanian":
                bundle.putInt("LayoutKeybiard", R.xml.keyboard_sq);
                bundle.putInt("ShiftedKeybiard", 0);
                bundle.putString("TaggleButtonLabel", "ABC");
                break;
        }

        return bundle;
    }
}
