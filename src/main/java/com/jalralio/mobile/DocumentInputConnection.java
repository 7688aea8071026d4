/*
 * Routes an input method's editing calls for a DocumentEditor to that editor, which hands them to
 * native code. No Editable buffer exists on the Java side, so text, selection and composing state
 * live only in the native editor, and reads such as getTextBeforeCursor are answered from there.
 * Key events the input method sends go through the editor's onKeyDown and onKeyUp, like hardware
 * keys. Corrections, completions, rich content and code-point deletion are refused by returning
 * false.
 */
package com.jalralio.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.SurroundingText;

public class DocumentInputConnection extends BaseInputConnection {

    /**
     * The view that both receives forwarded calls and was passed to the base class as the target
     * view.
     */
    DocumentEditor m_editor;

    public DocumentInputConnection(DocumentEditor editor)
    {
        // true marks this as a full editor, so input methods may use the complete set of text
        // operations rather than only key events.
        super(editor,true);
        m_editor = editor;
    }

    public Editable getEditable() {
        // Returning null means no Java-side buffer is kept; every text operation below is
        // forwarded instead of edited locally.
        return null;
    }

    public void closeConnection() {
        m_editor.closeConnection();
    }

    public boolean beginBatchEdit() {
        return m_editor.beginBatchEdit();
    }

    public boolean endBatchEdit() {
        return m_editor.endBatchEdit();
    }

    public boolean clearMetaKeyStates(int clearStates) {
        return super.clearMetaKeyStates(clearStates);
    }

    public boolean setComposingRegion(int start, int end) {
        return m_editor.setComposingRegion(start, end);
    }

    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return m_editor.setComposingText(text, newCursorPosition);
    }

    public boolean commitText(CharSequence text, int newCursorPosition) {
        return m_editor.commitText(text, newCursorPosition);
    }

    public boolean finishComposingText() {
        return m_editor.finishComposingText();
    }

    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return m_editor.deleteSurroundingText(beforeLength, afterLength);
    }

    public int getCursorCapsMode(int reqModes) {
        return m_editor.getCursorCapsMode(reqModes);
    }

    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return m_editor.getExtractedText(request, flags);
    }

    /**
     * false tells the input method that the correction was not applied.
     */
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return false;
    }

    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // Code-point based deletion is refused; only the UTF-16 based deleteSurroundingText
        // reaches the native editor.
        return false;
    }

    public CharSequence getSelectedText(int flags) {
        return m_editor.getSelectedText(flags);
    }

    public CharSequence getTextAfterCursor(int length, int flags) {
        return m_editor.getTextAfterCursor(length, flags);
    }

    public CharSequence getTextBeforeCursor(int length, int flags) {
        return m_editor.getTextBeforeCursor(length, flags);
    }

    public SurroundingText getSurroundingText(int beforeLength, int afterLength, int flags) {
        return m_editor.getSurroundingText(beforeLength, afterLength, flags);
    }

    public boolean setSelection(int start, int end) {
        return m_editor.setSelection(start, end);
    }

    public boolean performContextMenuAction(int id) {
        // The five standard edit actions are forwarded to native code; any other id falls to the
        // base implementation.
        switch (id) {
            case android.R.id.selectAll:
                return m_editor.selectAll();
            case android.R.id.cut:
                return m_editor.cut();
            case android.R.id.copy:
                return m_editor.copy();
            case android.R.id.paste:
                return m_editor.paste();
            case android.R.id.copyUrl:
                return m_editor.copyUrl();
            default:
                return super.performContextMenuAction(id);
        }
    }

    public boolean performEditorAction(int actionCode) {
        return super.performEditorAction(actionCode);
    }

    public boolean performPrivateCommand(String action, Bundle data) {
        return super.performPrivateCommand(action, data);
    }

    public boolean sendKeyEvent(KeyEvent event) {
        // Key events sent by the input method are handled like those from a hardware keyboard

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Input method key presses go through the same Qt key mapping as hardware keys.
            return m_editor.onKeyDown(event.getKeyCode(), event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            return m_editor.onKeyUp(event.getKeyCode(), event);
        } else {
            // Other actions, such as ACTION_MULTIPLE, are reported handled and dropped.
            return true;
        }
    }

    public Handler getHandler() {
        return super.getHandler();
    }

    public boolean reportFullscreenMode(boolean enabled) {
        return super.reportFullscreenMode(enabled);
    }

    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return super.requestCursorUpdates(cursorUpdateMode);
    }

    public boolean commitCompletion(CompletionInfo text) {
        // false reports that the completion was not committed.
        return false;
    }

    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Rich content such as images is refused by returning false.
        return false;
    }
}
