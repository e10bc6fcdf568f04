/*
 * Turns keyboard input into listener callbacks through a nearly invisible multi-line EditText:
 * committed text chunks, plus the special keys "BACKSPACE" and "ENTER". The wrapped
 * InputConnection keeps the keyboard's in-progress composition in composingText. While a
 * composition is active, deletes edit the field normally; otherwise they become BACKSPACE events.
 * finishComposingText reports the pending composition and records it with a timestamp, so an
 * identical commitText that follows at once is not reported twice. beginInputSession resets this
 * shared state and clears the field at the start of each session.
 */
package com.jalroza.inventory;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

final class RemoteInputEditText extends EditText {
    /**
     * onCommittedText only ever receives non-empty strings, and onSpecialKey only receives
     * "BACKSPACE" or "ENTER".
     */
    interface Listener {
        void onCommittedText(String text);
        void onSpecialKey(String key);
    }

    private Listener listener;
    /**
     * Holds the latest text passed to setComposingText and is cleared on commit and finish. When
     * it is non-empty, delete keys edit the field instead of being reported as BACKSPACE.
     */
    private String composingText = "";
    /**
     * Holds the text last reported by finishComposingText and its uptime in milliseconds. A
     * matching commitText within 350 ms is not reported; the values are empty and zero when
     * nothing is pending.
     */
    private String justFinishedComposition = "";
    private long justFinishedAt;

    RemoteInputEditText(Context context) {
        super(context);
        setSingleLine(false);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.TRANSPARENT);
        setHintTextColor(Color.TRANSPARENT);
        setCursorVisible(false);
        setPadding(0, 0, 0, 0);
        // Transparent colours, a hidden cursor and near-zero alpha make the field effectively
        // invisible while it remains a normal view.
        setAlpha(0.02f);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void configure(String desktopMode, boolean secret) {
        // "number" mode selects a decimal number keyboard and ignores secret, so
        // configure("number", true) still shows digits. Otherwise secret selects the password
        // variation, and plain text matches the constructor's defaults.
        setInputType("number".equals(desktopMode)
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : secret
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    /**
     * Clearing the composition and the duplicate marker here keeps state left over from a previous
     * session from redirecting deletes or suppressing a commit.
     */
    void beginInputSession(String desktopMode, boolean secret) {
        configure(desktopMode, secret);
        composingText = "";
        justFinishedComposition = "";
        justFinishedAt = 0;
        getText().clear();
        setSelection(0);
    }

    private void committed(CharSequence value) {
        // Null or empty values report nothing.
        if (listener != null && value != null && value.length() != 0) {
            listener.onCommittedText(value.toString());
        }
    }

    private void special(String key) {
        if (listener != null) listener.onSpecialKey(key);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // When the superclass offers no connection, nothing is wrapped. The extract-UI flag is
        // added again so the keyboard does not switch to full-screen extract editing.
        if (connection == null) return null;
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                // A new composition cancels the duplicate-commit guard, because anything typed
                // after a finish is new input.
                composingText = text == null ? "" : text.toString();
                justFinishedComposition = "";
                justFinishedAt = 0;
                return super.setComposingText(text, newCursorPosition);
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                String value = text == null ? "" : text.toString();
                // Some keyboards commit the same text right after finishing the composition; skip that repeat.
                boolean duplicateCommit = value.length() > 0
                        && value.equals(justFinishedComposition)
                        && SystemClock.uptimeMillis() - justFinishedAt < 350;
                // super runs first, so the field's text still updates even when the repeat is not
                // reported. For example, if finish reports "abc" at 1000 ms and commitText("abc")
                // arrives at 1200 ms, 200 < 350 and it is skipped; at 1400 ms it would be
                // reported.
                boolean result = super.commitText(text, newCursorPosition);
                composingText = "";
                justFinishedComposition = "";
                justFinishedAt = 0;
                if (!duplicateCommit) committed(value);
                return result;
            }

            @Override
            public boolean finishComposingText() {
                // The composition is captured before super runs and cleared afterwards, so the
                // reported text is the last one seen by setComposingText.
                String pending = composingText;
                boolean result = super.finishComposingText();
                composingText = "";
                // Finishing with no composition reports nothing and leaves any earlier duplicate
                // marker untouched.
                if (pending.length() > 0) {
                    committed(pending);
                    justFinishedComposition = pending;
                    justFinishedAt = SystemClock.uptimeMillis();
                }
                return result;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // While composing, deletes only edit the composition. Otherwise the local text is
                // still deleted, one BACKSPACE is reported whatever the lengths, and true is
                // returned whatever super returned.
                if (composingText.length() > 0) return super.deleteSurroundingText(beforeLength, afterLength);
                super.deleteSurroundingText(beforeLength, afterLength);
                special("BACKSPACE");
                return true;
            }

            @Override
            public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
                // Applies the same rule as deleteSurroundingText, for keyboards that delete by
                // code point.
                if (composingText.length() > 0) return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
                super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
                special("BACKSPACE");
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only ACTION_DOWN is intercepted, checked in order: DEL, then ENTER, then
                // printable characters. Key-up and other actions go to super.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (composingText.length() > 0) return super.sendKeyEvent(event);
                        special("BACKSPACE");
                        return true;
                    }
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        special("ENTER");
                        return true;
                    }
                    int unicode = event.getUnicodeChar();
                    // getUnicodeChar returns 0 for keys that produce no character, such as arrows,
                    // so those fall through to super. A key yielding 97 is reported as "a".
                    if (unicode > 0) {
                        committed(new String(Character.toChars(unicode)));
                        return true;
                    }
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean performEditorAction(int actionCode) {
                // Every editor action code is reported as ENTER.
                special("ENTER");
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys follow the same DEL and ENTER rules as the connection; all other keys get
        // the EditText default handling.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (composingText.length() > 0) return super.onKeyDown(keyCode, event);
            special("BACKSPACE");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            special("ENTER");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
