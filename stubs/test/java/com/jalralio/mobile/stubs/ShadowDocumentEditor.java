// Stand-in for the app's native Qt editor behind DocumentEditor: a Robolectric shadow that keeps a
// small text buffer (text, selection, composing region) per native object and edits it with
// Android's own BaseInputConnection, so that edits and queries give real answers. Focus, keyboard,
// batch and key calls are logged under ShadowMainActivity.NATIVE.
package com.jalralio.mobile.stubs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.SurroundingText;

import com.jalralio.mobile.DocumentEditor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(DocumentEditor.class)
public class ShadowDocumentEditor extends ShadowView {
    // Qt key codes that move or delete
    private static final int KEY_BACKSPACE = 0x01000003, KEY_RETURN = 0x01000004, KEY_DELETE = 0x01000007;
    private static final int KEY_HOME = 0x01000010, KEY_END = 0x01000011, KEY_LEFT = 0x01000012;
    private static final int KEY_UP = 0x01000013, KEY_RIGHT = 0x01000014, KEY_DOWN = 0x01000015;
    private static final int SHIFT_MODIFIER = 0x02000000;

    // Native objects outlive any one view, as on the native side
    private static final Map<Long, Editable> s_texts = new ConcurrentHashMap<>();
    private static volatile int s_run;

    // The run (reset) this view was made in
    private final int m_run = s_run;

    @RealObject
    private DocumentEditor m_editor;

    public static void reset() {
        s_run++;
        s_texts.clear();
    }

    private static Editable text(long nativeObject) {
        return s_texts.computeIfAbsent(nativeObject, key -> {
            Editable text = Editable.Factory.getInstance().newEditable("");
            Selection.setSelection(text, 0);
            return text;
        });
    }

    private BaseInputConnection edit(long nativeObject) {
        Editable text = text(nativeObject);
        return new BaseInputConnection(m_editor, true) {
            @Override
            public Editable getEditable() {
                return text;
            }
        };
    }

    private static String string(CharSequence text) {
        return text == null ? null : text.toString();
    }

    private static void log(String call, long nativeObject) {
        Log.i(ShadowMainActivity.NATIVE, call + "(" + nativeObject + ")");
    }

    /**
     * Up and Down count the column in chars from the last newline, ignoring wrapped lines.
     * autoRepeat is only logged. A key outside the switch inserts its unicode as one char when it
     * is at least a space, and otherwise does nothing.
     */
    @Implementation
    protected void keyPress(long nativeObject, int key, int unicode, int modifier, boolean autoRepeat) {
        Log.i(ShadowMainActivity.NATIVE, "keyPress(" + nativeObject + ", 0x" + Integer.toHexString(key) + ", "
            + unicode + ", 0x" + Integer.toHexString(modifier) + ", " + autoRepeat + ")");
        Editable text = text(nativeObject);
        BaseInputConnection edit = edit(nativeObject);
        int start = Selection.getSelectionStart(text), end = Selection.getSelectionEnd(text);
        int lineStart = TextUtils.lastIndexOf(text, '\n', end - 1) + 1;
        int lineEnd = TextUtils.indexOf(text, '\n', end);
        lineEnd = lineEnd < 0 ? text.length() : lineEnd;
        int to;
        switch (key) {
            case KEY_BACKSPACE:
            case KEY_DELETE:
                if (start != end) {
                    edit.commitText("", 1);
                } else {
                    edit.deleteSurroundingText(key == KEY_BACKSPACE ? 1 : 0, key == KEY_DELETE ? 1 : 0);
                }
                return;
            case KEY_RETURN:
                edit.commitText("\n", 1);
                return;
            case KEY_LEFT:
                to = Math.max(0, end - 1);
                break;
            case KEY_RIGHT:
                to = Math.min(text.length(), end + 1);
                break;
            case KEY_HOME:
                to = lineStart;
                break;
            case KEY_END:
                to = lineEnd;
                break;
            case KEY_UP:
                // Same column on the line above, or the start of the text
                int above = TextUtils.lastIndexOf(text, '\n', lineStart - 2) + 1;
                to = lineStart == 0 ? 0 : Math.min(above + end - lineStart, lineStart - 1);
                break;
            case KEY_DOWN:
                int below = TextUtils.indexOf(text, '\n', lineEnd + 1);
                below = below < 0 ? text.length() : below;
                to = lineEnd == text.length() ? lineEnd : Math.min(lineEnd + 1 + end - lineStart, below);
                break;
            default:
                if (unicode >= ' ') {
                    edit.commitText(String.valueOf((char) unicode), 1);
                }
                return;
        }
        if ((modifier & SHIFT_MODIFIER) != 0) {
            Selection.extendSelection(text, to);
        } else {
            Selection.setSelection(text, to);
        }
    }

    @Implementation
    protected void destroyNativeObject(long nativeObject) {
        // A view from an earlier run is finalized late, in this one's process; its handle is gone
        if (m_run == s_run) {
            s_texts.remove(nativeObject);
        }
    }

    /**
     * Focus, keyboard and closeConnection calls only log and leave the buffer and selection as
     * they are.
     */
    @Implementation
    protected void receivedFocus(long nativeObject) {
        log("receivedFocus", nativeObject);
    }

    @Implementation
    protected void lostFocus(long nativeObject) {
        log("lostFocus", nativeObject);
    }

    @Implementation
    protected void keyboardShown(long nativeObject) {
        log("keyboardShown", nativeObject);
    }

    @Implementation
    protected void keyboardHidden(long nativeObject) {
        log("keyboardHidden", nativeObject);
    }

    @Implementation
    protected void closeConnection(long nativeObject) {
        log("closeConnection", nativeObject);
    }

    /**
     * The batch calls only log and return true, so edits made between beginBatchEdit and
     * endBatchEdit still apply at once.
     */
    @Implementation
    protected boolean beginBatchEdit(long nativeObject) {
        log("beginBatchEdit", nativeObject);
        return true;
    }

    @Implementation
    protected boolean endBatchEdit(long nativeObject) {
        log("endBatchEdit", nativeObject);
        return true;
    }

    @Implementation
    protected boolean setComposingRegion(long nativeObject, int start, int end) {
        return edit(nativeObject).setComposingRegion(start, end);
    }

    @Implementation
    protected boolean setComposingText(long nativeObject, String text, int newCursorPosition) {
        return edit(nativeObject).setComposingText(text, newCursorPosition);
    }

    @Implementation
    protected boolean commitText(long nativeObject, String text, int newCursorPosition) {
        return edit(nativeObject).commitText(text, newCursorPosition);
    }

    @Implementation
    protected boolean finishComposingText(long nativeObject) {
        return edit(nativeObject).finishComposingText();
    }

    @Implementation
    protected boolean deleteSurroundingText(long nativeObject, int beforeLength, int afterLength) {
        return edit(nativeObject).deleteSurroundingText(beforeLength, afterLength);
    }

    @Implementation
    protected String getSelectedText(long nativeObject, int flags) {
        return string(edit(nativeObject).getSelectedText(flags));
    }

    @Implementation
    protected String getTextAfterCursor(long nativeObject, int length, int flags) {
        return string(edit(nativeObject).getTextAfterCursor(length, flags));
    }

    @Implementation
    protected String getTextBeforeCursor(long nativeObject, int length, int flags) {
        return string(edit(nativeObject).getTextBeforeCursor(length, flags));
    }

    @Implementation
    protected SurroundingText getSurroundingText(long nativeObject, int beforeLength, int afterLength, int flags) {
        return edit(nativeObject).getSurroundingText(beforeLength, afterLength, flags);
    }

    /**
     * For "Hi. a" with the caret at 4, the caret follows a space and the skipped space follows a
     * period, so it returns 0x03. Only spaces and tabs are skipped, and only the selection start
     * is read.
     */
    @Implementation
    protected int textBoundariesAtCursor(long nativeObject) {
        Editable text = text(nativeObject);
        int at = Selection.getSelectionStart(text), before = at;
        while (before > 0 && (text.charAt(before - 1) == ' ' || text.charAt(before - 1) == '\t')) {
            before--;
        }
        // A word starts after white space; a sentence at a line's start or after ". ", "! ", "? "
        boolean word = at == 0 || Character.isWhitespace(text.charAt(at - 1));
        boolean sentence = before == 0 || text.charAt(before - 1) == '\n'
            || (before < at && ".!?".indexOf(text.charAt(before - 1)) >= 0);
        // QInputMethod::AtWordBoundary=0x01, QInputMethod::AtSentenceBoundary=0x02
        return (word ? 0x01 : 0) | (sentence ? 0x02 : 0);
    }

    /**
     * The token, both hints and the flags are ignored, so the whole text is always sent. Partial
     * offsets of -1 tell the input method that it is a full replacement rather than a changed
     * range.
     */
    @Implementation
    protected ExtractedText getExtractedText(long nativeObject, int token, int hintMaxChars, int hintMaxLines, int flags) {
        Editable text = text(nativeObject);
        ExtractedText extracted = new ExtractedText();
        extracted.text = text.toString();
        extracted.partialStartOffset = -1;
        extracted.partialEndOffset = -1;
        extracted.selectionStart = Selection.getSelectionStart(text);
        extracted.selectionEnd = Selection.getSelectionEnd(text);
        return extracted;
    }

    @Implementation
    protected boolean setSelection(long nativeObject, int start, int end) {
        return edit(nativeObject).setSelection(start, end);
    }

    @Implementation
    protected boolean selectAll(long nativeObject) {
        Selection.selectAll(text(nativeObject));
        return true;
    }

    @Implementation
    protected boolean cut(long nativeObject) {
        return copy(nativeObject) && edit(nativeObject).commitText("", 1);
    }

    @Implementation
    protected boolean copy(long nativeObject) {
        String selected = getSelectedText(nativeObject, 0);
        if (selected == null) {
            return false;
        }
        clipboard().setPrimaryClip(ClipData.newPlainText(null, selected));
        return true;
    }

    @Implementation
    protected boolean paste(long nativeObject) {
        ClipData clip = clipboard().getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return false;
        }
        return edit(nativeObject).commitText(clip.getItemAt(0).coerceToText(m_editor.getContext()), 1);
    }

    /**
     * With an empty selection BaseInputConnection.getSelectedText gives null, so copy, cut and
     * copyUrl return false and the clipboard keeps its old clip.
     */
    @Implementation
    protected boolean copyUrl(long nativeObject) {
        return copy(nativeObject);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) m_editor.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
