/*
 * Robolectric tests that drive a DocumentEditor with id 7 through its InputConnection, its key
 * handlers and its focus and keyboard calls. They check both the text the editor reports and the
 * calls logged for the native side, read back with AppHost.nativeCalls. setUp launches the app
 * through AppHost.launch, which resets the shadow native side first, so each test starts from
 * empty text. Throughout, text() shows the cursor as "|".
 */
package com.jalralio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private MainActivity m_activity;
    private ViewGroup m_parent;
    private DocumentEditor m_editor;
    private InputConnection m_input;

    @Before
    public void setUp() throws Exception {
        // As the Qt side makes one for a text field, over the views already there
        m_activity = AppHost.launch();
        // android.R.id.content is the activity's content frame.
        m_parent = m_activity.findViewById(android.R.id.content);
        // A plain view is added first so the editor is not the only child, and the focus test can
        // tell whether it sits below or on top.
        m_parent.addView(new View(m_activity));
        // The 7 is the id echoed back in every native call, as in "receivedFocus(7)" or
        // "keyPress(7, ...)".
        m_editor = new DocumentEditor(m_activity, m_parent, 7);
        // Runs whatever the constructor posted to the main looper before the input connection is
        // asked for.
        shadowOf(Looper.getMainLooper()).idle();
        m_input = m_editor.onCreateInputConnection(new EditorInfo());
    }

    private String text() {
        // Joins up to 100 characters on each side of the cursor with "|", so "hello|" means the
        // cursor is after "hello" with nothing following; longer texts would be cut in this view.
        return m_input.getTextBeforeCursor(100, 0) + "|" + m_input.getTextAfterCursor(100, 0);
    }

    /**
     * Builds a down event with repeat count 0 and the given meta state, and hands it straight to
     * onKeyDown, not through the input connection.
     */
    private void key(int keyCode, int meta) {
        m_editor.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
    }

    @Test
    public void focusPutsTheEditorOnTopAndRemoveTakesItOut() {
        // A new editor is expected at index 0, under the plain view from setUp; after focusIn it
        // must be the last child, which draws on top.
        assertSame(m_editor, m_parent.getChildAt(0));
        m_editor.focusIn();
        assertTrue(m_editor.hasFocus());
        assertSame(m_editor, m_parent.getChildAt(m_parent.getChildCount() - 1));
        m_editor.focusOut();
        // containsAll checks only that both calls happened, not their order.
        assertTrue(AppHost.nativeCalls().containsAll(Arrays.asList("receivedFocus(7)", "lostFocus(7)")));

        // After remove the parent no longer holds the editor, so indexOfChild gives -1.
        m_editor.remove();
        assertEquals(-1, m_parent.indexOfChild(m_editor));
    }

    @Test
    public void softKeyboardShowsAndHides() {
        InputMethodManager inputMethod = m_activity.getSystemService(InputMethodManager.class);
        m_editor.focusIn();
        m_editor.showKeyboard(0, 0);
        // The soft keyboard is only expected to be visible once the main looper has run the work
        // showKeyboard queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_editor.m_focused);
        assertTrue(shadowOf(inputMethod).isSoftInputVisible());
        assertTrue(AppHost.nativeCalls().contains("keyboardShown(7)"));

        m_editor.hideKeyboard();
        assertFalse(shadowOf(inputMethod).isSoftInputVisible());
    }

    @Test
    public void inputMethodEditsAndQueriesTheNativeText() {
        // Composing "hello world" and then committing the same text replaces the composing span,
        // giving "hello world|" rather than the text twice.
        m_input.beginBatchEdit();
        m_input.setComposingText("hello world", 1);
        m_input.commitText("hello world", 1);
        m_input.endBatchEdit();
        assertEquals("world", m_input.getTextBeforeCursor(5, 0));
        // Deleting 6 characters before the cursor removes " world", leaving "hello|".
        m_input.deleteSurroundingText(6, 0);
        assertEquals("hello|", text());
        // Selecting 1..3 in "hello" covers "el"; a window of 5 on either side of it takes in the
        // whole word, and the extracted selection ends at 3.
        m_input.setSelection(1, 3);
        assertEquals("el", m_input.getSelectedText(0));
        assertEquals("hello", m_input.getSurroundingText(5, 5, 0).getText().toString());
        assertEquals(3, m_input.getExtractedText(new ExtractedTextRequest(), 0).selectionEnd);

        m_input.performContextMenuAction(android.R.id.selectAll);
        // Select all and then cut empties the text, and paste brings "hello" back with the cursor
        // at its end.
        m_input.performContextMenuAction(android.R.id.cut);
        assertEquals("|", text());
        m_input.performContextMenuAction(android.R.id.paste);
        assertEquals("hello|", text());
        assertTrue(AppHost.nativeCalls().containsAll(Arrays.asList("beginBatchEdit(7)", "endBatchEdit(7)")));
    }

    @Test
    public void keysReachTheNativeSideWithQtCodesAndEditTheText() {
        // Trace: b gives "b|", shifted A gives "bA|", left through the input connection gives
        // "b|A", and delete removes the b, giving "|A".
        key(KeyEvent.KEYCODE_B, 0);
        key(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
        m_input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        key(KeyEvent.KEYCODE_DEL, 0);
        assertEquals("|A", text());
        // Enter gives "\n|A", ctrl+shift+End selects up to the end, and forward delete removes the
        // selection, giving "\n|".
        key(KeyEvent.KEYCODE_ENTER, 0);
        key(KeyEvent.KEYCODE_MOVE_END, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_FORWARD_DEL, 0);
        assertEquals("\n|", text());
        // The key-up is consumed, yet the keyPress list below holds no entry for it.
        assertTrue(m_editor.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // The fifth argument is a repeat count of 2, which is why the last keyPress line ends in
        // true.
        m_editor.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 2));
        // Back and volume keys go on to the activity and the system
        assertFalse(m_editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Volume keys are not consumed, so the system can still act on them.
        assertFalse(m_editor.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

        // Each line gives the id, the Qt key code, the Unicode value, the Qt modifiers and the
        // auto-repeat flag; for example B maps to 0x42 with 98 ('b'), shift adds 0x2000000, and
        // ctrl+shift gives 0x6000000.
        assertEquals(Arrays.asList(
            "keyPress(7, 0x42, 98, 0x0, false)",
            "keyPress(7, 0x41, 65, 0x2000000, false)",
            "keyPress(7, 0x1000012, 0, 0x0, false)",
            "keyPress(7, 0x1000003, 0, 0x0, false)",
            "keyPress(7, 0x1000004, 10, 0x0, false)",
            "keyPress(7, 0x1000011, 0, 0x6000000, false)",
            "keyPress(7, 0x1000007, 0, 0x0, false)",
            "keyPress(7, 0x1000001, 9, 0x0, true)"),
            AppHost.nativeCalls().stream().filter(call -> call.startsWith("keyPress")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void capsModeAsksForSentenceCapsAtSentenceStarts() {
        int sentences = TextUtils.CAP_MODE_SENTENCES;
        // At the start of the text, sentence caps are asked for.
        assertEquals(sentences, m_input.getCursorCapsMode(sentences));
        m_input.commitText("Hi. ", 1);
        // After "Hi. " the cursor is at the start of a new sentence.
        assertEquals(sentences, m_input.getCursorCapsMode(sentences));
        m_input.commitText("th", 1);
        // In the middle of the word "th", no caps mode applies, even when word caps are also asked
        // for.
        assertEquals(0, m_input.getCursorCapsMode(sentences | TextUtils.CAP_MODE_WORDS));
        m_input.commitText("ere ", 1);
        // After "there " a new word starts but not a new sentence, so only the word and character
        // modes asked for come back.
        assertEquals(TextUtils.CAP_MODE_WORDS | TextUtils.CAP_MODE_CHARACTERS,
            m_input.getCursorCapsMode(sentences | TextUtils.CAP_MODE_WORDS | TextUtils.CAP_MODE_CHARACTERS));
    }

    @Test
    public void correctionsCompletionsContentAndCodePointDeletesAreRefused() {
        // Each of these input methods returns false, so the keyboard has to fall back to plain
        // commits and deletes.
        assertFalse(m_input.commitCorrection(new CorrectionInfo(0, "teh", "the")));
        assertFalse(m_input.commitCompletion(new CompletionInfo(0, 0, "the")));
        assertFalse(m_input.commitContent(new InputContentInfo(Uri.parse("content://images/1"),
            new ClipDescription("image", new String[] { "image/png" })), 0, null));
        assertFalse(m_input.deleteSurroundingTextInCodePoints(1, 0));
    }
}
