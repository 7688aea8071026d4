/*
 * Provides a full-screen Android View through which a native text editor, reached by the handle in
 * m_nativeObject, receives focus changes, hardware key presses, soft-keyboard state and
 * input-method edits. Calls that touch the view tree or the InputMethodManager are wrapped in
 * runOnUiThread, which runs them at once on the UI thread or posts them there from any other
 * thread. The input method gets its connection from onCreateInputConnection. The public methods
 * under "Methods for InputConnection" mirror that interface's calls and pass their arguments
 * straight to the matching native method with the handle first. finalize releases the native
 * object when the view is collected.
 */
package com.jalralio.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.SurroundingText;

import java.lang.ref.WeakReference;

public class DocumentEditor extends View {

    /**
     * The constructor casts the activity it is given, so passing any Activity that is not a
     * MainActivity throws ClassCastException.
     */
    public MainActivity m_activity;
    public InputMethodManager m_inputMethodManager;

    /**
     * Opaque handle passed as the first argument of every native call; it is set once in the
     * constructor and released in finalize, so it must not be used after collection.
     */
    public long m_nativeObject;
    public ViewGroup m_parent;

    /**
     * Tracks the keyboard state last reported by the input method (true after keyboardShown, false
     * after keyboardHidden), not whether the view holds focus.
     */
    public boolean m_focused = false;

    /**
     * The view is focusable also in touch mode so that requestFocus succeeds on touch devices and
     * the input method can attach; it is not clickable.
     */
    public DocumentEditor(Activity activity, ViewGroup parent, long nativeObject) {
        super(activity);

        m_activity = (MainActivity)activity;
        m_inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        m_nativeObject = nativeObject;
        setClickable(false);
        setFocusable(true);
        setFocusableInTouchMode(true);

        m_parent = parent;
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DocumentEditor view = this;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Index 0 puts the editor behind the parent's existing children until focusIn or a
                // focus gain calls bringToFront.
                m_parent.addView(view, 0);
            }
        });
    }

    public void remove() {
        DocumentEditor view = this;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_parent.removeView(view);
            }
        });
    }

    /**
     * requestFocus triggers onFocusChanged, which notifies the native side; bringToFront here runs
     * even if the focus request is refused.
     */
    public void focusIn() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFocus();
                bringToFront();
            }
        });
    }

    public void focusOut() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearFocus();
            }
        });
    }

    /**
     * The result receiver holds the view only weakly, so a pending keyboard result does not keep a
     * removed editor alive; if the view is gone the result is dropped. Its Handler is on the main
     * looper, so keyboardShown and keyboardHidden run on the UI thread.
     */
    public void showKeyboard(int selectionStart, int selectionEnd) {
        WeakReference<DocumentEditor> editorReference = new WeakReference<>(this);
        DocumentEditor view = this;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_inputMethodManager.showSoftInput(view, 0, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        DocumentEditor view = editorReference.get();
                        if (view == null)
                            return;
                        switch (resultCode) {
                            // Only these three result codes are acted on; RESULT_HIDDEN and
                            // anything else leave m_focused and the native side unchanged.
                            case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                                view.keyboardHidden();
                                break;
                            case InputMethodManager.RESULT_SHOWN:
                            case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                                view.keyboardShown();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Candidate bounds of -1 tell the input method there is no composing region.
                m_inputMethodManager.updateSelection(view, selectionStart, selectionEnd, -1, -1);
            }
        });
    }

    /**
     * No result receiver is passed here, so hiding the keyboard this way does not call
     * keyboardHidden.
     */
    public void hideKeyboard() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });
    }

    /**
     * Runs only when the garbage collector reclaims the view, so the native object lives until
     * then.
     */
    @Override
    public void finalize() {
        destroyNativeObject(m_nativeObject);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Multi-line text with sentence capitalisation; no extract UI keeps editing in place
        // instead of a full-screen editor, and no enter action makes Enter insert a newline rather
        // than an action button.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        // Asks the native side whether the cursor sits at a sentence boundary, so the keyboard
        // starts in upper case only there.
        outAttrs.initialCapsMode = getCursorCapsMode(TextUtils.CAP_MODE_SENTENCES);
        return new DocumentInputConnection(this);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Gaining focus also raises the view, matching focusIn; losing focus only notifies the
        // native side.
        if (gainFocus) {
            receivedFocus(m_nativeObject);
            bringToFront();
        } else {
            lostFocus(m_nativeObject);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // System keys such as back and volume go on to the activity and the system.
        if (event.isSystem())
            return super.onKeyDown(keyCode, event);

        // getUnicodeChar applies the event's meta state, so Shift+A yields 65 and keys with no
        // character yield 0.
        int unicode = event.getUnicodeChar();
        int code = 0;

        // Android key codes are mapped to Qt key codes
        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                code = 0x01000001; // Qt::Key_Tab
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                code = 0x01000007; // Qt::Key_Delete; on Android this is delete, not backspace
                break;
            case KeyEvent.KEYCODE_ENTER:
                code = 0x01000004; // Qt::Key_Return
                break;
            case KeyEvent.KEYCODE_DEL:
                code = 0x01000003; // Qt::Key_Backspace; on Android this is backspace, not delete
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                code = 0x01000016; // Qt::Key_PageUp
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                code = 0x01000017; // Qt::Key_PageDown
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                code = 0x01000010; // Qt::Key_Home
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                code = 0x01000011; // Qt::Key_End
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                code = 0x01000013; // Qt::Key_Up
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                code = 0x01000015; // Qt::Key_Down
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                code = 0x01000012; // Qt::Key_Left
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                code = 0x01000014; // Qt::Key_Right
                break;
            // Any other key passes its character as the code. Example: 'q' is 113, minus 32 gives
            // 81, Qt's Key_Q; an already upper-case 'Q' (81) is passed unchanged; a key with no
            // character gives code 0.
            default:
                // a-z map to Qt's upper-case letter key codes
                if (unicode >= 'a' && unicode <= 'z') {
                    code = unicode - ('a' - 'A');
                } else {
                    code = unicode;
                }
                break;
        }

        // Modifier bits are OR-ed together, so Ctrl+Shift gives 0x06000000.
        int modifier = 0;
        if (event.isShiftPressed()) {
            modifier |= 0x02000000; // Qt::ShiftModifier
        }

        if (event.isCtrlPressed()) {
            modifier |= 0x04000000; // Qt::ControlModifier
        }

        if (event.isAltPressed()) {
            modifier |= 0x08000000; // Qt::AltModifier
        }

        if (event.isMetaPressed()) {
            modifier |= 0x10000000; // Qt::MetaModifier
        }

        // A repeat count above zero marks the press as auto-repeat.
        keyPress(m_nativeObject, code, unicode, modifier, event.getRepeatCount() > 0);

        // Every other key-down is reported as handled, so none falls through to the default View
        // or Activity handling.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Other key-ups are consumed and not forwarded. The native side only ever sees presses.
        if (event.isSystem())
            return super.onKeyUp(keyCode, event);
        return true;
    }

    // Methods for InputConnection

    public void updateSelection(int selectionStart, int selectionEnd, int candidatesStart, int candidatesEnd) {
        DocumentEditor view = this;
        m_activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 m_inputMethodManager.updateSelection(view, selectionStart, selectionEnd, candidatesStart, candidatesEnd);
             }
        });
    }

    /**
     * restartInput makes the input method discard its state and reconnect; the selection is then
     * reported with both candidate bounds at selectionEnd, an empty composing range at the cursor.
     */
    public void restartInput(int selectionStart, int selectionEnd) {
        DocumentEditor view = this;
        m_activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 m_inputMethodManager.restartInput(view);
                 m_inputMethodManager.updateSelection(view, selectionStart, selectionEnd, selectionEnd, selectionEnd);
             }
        });
    }

    /**
     * Called from the showKeyboard result receiver on the UI thread.
     */
    public void keyboardShown() {
        m_focused = true;
        keyboardShown(m_nativeObject);
    }

    public void keyboardHidden() {
        m_focused = false;
        keyboardHidden(m_nativeObject);
    }

    public void closeConnection() {
        closeConnection(m_nativeObject);
    }

    public boolean beginBatchEdit() {
        return beginBatchEdit(m_nativeObject);
    }

    public boolean endBatchEdit() {
        return endBatchEdit(m_nativeObject);
    }

    public boolean setComposingRegion(int start, int end) {
        return setComposingRegion(m_nativeObject, start, end);
    }

    /**
     * The native side takes a String, so the CharSequence is flattened with toString and any spans
     * are lost; a null text throws NullPointerException.
     */
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return setComposingText(m_nativeObject, text.toString(), newCursorPosition);
    }

    public boolean commitText(CharSequence text, int newCursorPosition) {
        return commitText(m_nativeObject, text.toString(), newCursorPosition);
    }

    public boolean finishComposingText() {
        return finishComposingText(m_nativeObject);
    }

    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return deleteSurroundingText(m_nativeObject, beforeLength, afterLength);
    }

    /**
     * CAP_MODE_CHARACTERS is copied through without asking the native side, which is queried only
     * when word or sentence mode is requested. Example: reqModes = CAP_MODE_SENTENCES and native
     * flags 0x02 returns CAP_MODE_SENTENCES; flags 0x01 returns 0.
     */
    public int getCursorCapsMode(int reqModes) {
        int res = reqModes & TextUtils.CAP_MODE_CHARACTERS;

        if ((reqModes & (TextUtils.CAP_MODE_WORDS | TextUtils.CAP_MODE_SENTENCES)) != 0) {
            int flags = textBoundariesAtCursor(m_nativeObject);

            if ((reqModes & TextUtils.CAP_MODE_WORDS) != 0 && (flags & 0x01) != 0) { // QInputMethod::AtWordBoundary=0x01, QInputMethod::AtSentenceBoundary=0x02
                res |= TextUtils.CAP_MODE_WORDS;
            }

            if ((reqModes & TextUtils.CAP_MODE_SENTENCES) != 0 && (flags & 0x02) != 0) {
                res |= TextUtils.CAP_MODE_SENTENCES;
            }
        }

        return res;
    }

    public CharSequence getSelectedText(int flags) {
        return getSelectedText(m_nativeObject, flags);
    }

    public CharSequence getTextAfterCursor(int length, int flags) {
        return getTextAfterCursor(m_nativeObject, length, flags);
    }

    public CharSequence getTextBeforeCursor(int length, int flags) {
        return getTextBeforeCursor(m_nativeObject, length, flags);
    }

    public SurroundingText getSurroundingText(int beforeLength, int afterLength, int flags) {
        return getSurroundingText(m_nativeObject, beforeLength, afterLength, flags);
    }

    /**
     * Only the request's token and the two hints reach the native side; the request's own flags
     * field is not passed.
     */
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return getExtractedText(m_nativeObject, request.token, request.hintMaxChars, request.hintMaxLines, flags);
    }

    public boolean setSelection(int start, int end) {
        return setSelection(m_nativeObject, start, end);
    }

    public boolean selectAll() {
        return selectAll(m_nativeObject);
    }

    public boolean cut() {
        return cut(m_nativeObject);
    }

    public boolean copy() {
        return copy(m_nativeObject);
    }

    public boolean paste() {
        return paste(m_nativeObject);
    }

    public boolean copyUrl() {
        return copyUrl(m_nativeObject);
    }

    /**
     * Each native method takes the handle from m_nativeObject first; the public wrappers above
     * supply it.
     */
    private native void keyPress(long nativeObject, int key, int unicode, int modifier, boolean autoRepeat);
    private native void destroyNativeObject(long nativeObject);

    //  InputMethod
    private native void receivedFocus(long nativeObject);
    private native void lostFocus(long nativeObject);
    private native void keyboardShown(long nativeObject);
    private native void keyboardHidden(long nativeObject);

    // InputConnection
    private native void closeConnection(long nativeObject);
    private native boolean beginBatchEdit(long nativeObject);
    private native boolean endBatchEdit(long nativeObject);
    private native boolean setComposingRegion(long nativeObject, int start, int end);
    private native boolean setComposingText(long nativeObject, String text, int newCursorPosition);
    private native boolean commitText(long nativeObject, String text, int newCursorPosition);
    private native boolean finishComposingText(long nativeObject);
    private native boolean deleteSurroundingText(long nativeObject, int beforeLength, int afterLength);
    private native String getSelectedText(long nativeObject, int flags);
    private native String getTextAfterCursor(long nativeObject, int length, int flags);
    private native String getTextBeforeCursor(long nativeObject, int length, int flags);
    private native SurroundingText getSurroundingText(long nativeObject, int beforeLength, int afterLength, int flags);
    /**
     * Returns the boundary bit flags tested in getCursorCapsMode.
     */
    private native int textBoundariesAtCursor(long nativeObject);
    private native ExtractedText getExtractedText(long nativeObject, int token, int hintMaxChars, int hintMaxLines, int flags);
    private native boolean setSelection(long nativeObject, int start, int end);
    private native boolean selectAll(long nativeObject);
    private native boolean cut(long nativeObject);
    private native boolean copy(long nativeObject);
    private native boolean paste(long nativeObject);
    private native boolean copyUrl(long nativeObject);
}
