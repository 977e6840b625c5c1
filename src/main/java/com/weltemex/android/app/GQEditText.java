package com.weltemex.android.app;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.models.GQMentionUser;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.MentionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * EditText that tracks an "@" query while the user types and keeps inserted GQMentionSpan mentions
 * whole. Edits inside them are filtered out, backspace removes them entirely, the selection is
 * moved off them, and size changes are broadcast.
 */
public class GQEditText extends AppCompatEditText {

    public static final String TAG = LogUtils.makeLogTag(GQEditText.class);

    /**
     * Index of the '@' that opened the mention being typed, or -1 when none. It is set and cleared
     * together with mentionActive.
     */
    public int mentionStart = -1;
    public boolean mentionActive = false;
    public OnMentionListener mentionListener;
    /**
     * While true, the watcher skips all mention tracking. Set it around programmatic edits so they
     * neither open nor update a query.
     */
    public boolean ignoreTextChanges = false;
    /**
     * Sent as the SOURCE extra of the size broadcast so receivers can tell which field resized. It
     * is null until setSource is called.
     */
    public String source;

    public final static String NEW_WIDTH = "newWidth";
    public final static String NEW_HEIGHT = "newHeight";
    public final static String SOURCE = "source";
    public static final String ON_SIZE_CHANGED = "onSizeChanged";


    /**
     * onMentionDetected receives the text between the '@' and the cursor. The text is "" right
     * after the '@' is typed.
     */
    public interface OnMentionListener {
        void onMentionDetected(String query);
        void onMentionDeleted();
        void onMentionSelected(GQMentionUser user);
    }

    public GQEditText(Context context) {
        super(context);
        initView();
    }

    public GQEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GQEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Add a TextWatcher to detect mentions
        addTextChangedListener(new TextWatcher() {

            // Needed by the deletion branch, because the removed characters are no longer present
            // in s.
            public String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Capture the previous text before changes
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ignoreTextChanges) {
                    return;
                }

                if (count > 0) {
                    // Insertion or replacement of text

                    // Detect '@' symbol
                    if (s.charAt(start) == '@' && canStartMention(s, start)) {
                        // start is the first inserted character, so an '@' later in a pasted run
                        // does not open a mention.
                        mentionStart = start;
                        mentionActive = true;
                        if (mentionListener != null) {
                            mentionListener.onMentionDetected("");
                            return;
                        }
                    }
                    if (mentionActive) {
                        // Continue tracking the mention
                        String text = s.toString();
                        int cursorPos = getSelectionStart();

                        // Validate mentionStart
                        if (mentionStart + 1 <= cursorPos) {
                            // For example, '@' at 5 with the cursor at 8 gives substring(6, 8),
                            // the two typed characters.
                            String mentionText = text.substring(mentionStart + 1, cursorPos);

                            if (mentionListener != null) {
                                mentionListener.onMentionDetected(mentionText);
                            }
                        }
                    }
                } else if (count == 0 && before > 0) {
                    // Deletion of text
                    if (!mentionActive) {
                        // Deletions only matter while a query is open.
                        return;
                    }

                    // Ensure the start position is valid
                    if (start >= previousText.length()) {
                        // Keeps the charAt below within the old text.
                        return;
                    }

                    // Only a deletion that covers the '@' at mentionStart ends the query. Any other
                    // deletion re-reads the query below.
                    if (start <= mentionStart && mentionStart < start + before
                            && previousText.charAt(mentionStart) == '@') {
                        // Deleted the '@' that started the mention
                        mentionStart = -1;
                        mentionActive = false;

                        if (mentionListener != null) {
                            mentionListener.onMentionDeleted();
                        }
                    } else if (mentionStart != -1) {
                        // Continue tracking the mention after deletion
                        String text = s.toString();
                        int cursorPos = getSelectionStart();

                        // Validate mentionStart
                        if (mentionStart + 1 <= cursorPos) {
                            // Deleting the last of three query characters leaves a two-character
                            // query, which is reported again.
                            String mentionText = text.substring(mentionStart + 1, cursorPos);

                            if (mentionListener != null) {
                                mentionListener.onMentionDetected(mentionText);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not used
            }
        });

        // Allow links to be clickable if needed
        setMovementMethod(LinkMovementMethod.getInstance());

        // Enable long click handling
        setFocusable(true);
        setClickable(true);
        setLongClickable(true);

        // Add an input filter to prevent editing mention spans
        InputFilter mentionFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Check if the editing range overlaps with any mention spans
                Spanned spanned = getText();
                // Returning the replaced text keeps it as it was and null accepts the edit. A
                // range that holds whole mentions is replaced with them; text typed at a mention's
                // edge or an edit that cuts into one is blocked.
                if (spanned == null) return null;

                GQMentionSpan[] spans = spanned.getSpans(dstart, dend, GQMentionSpan.class);

                for (GQMentionSpan span : spans) {
                    if (dstart == dend || spanned.getSpanStart(span) < dstart || spanned.getSpanEnd(span) > dend) {
                        // Prevent editing
                        return dest.subSequence(dstart, dend);
                    }
                }

                // Allow editing otherwise
                return null;
            }
        };
        // setFilters replaces every filter set earlier, including any from XML, so this array
        // holds only the mention filter.
        setFilters(new InputFilter[]{mentionFilter});
    }
    /**
     * Removes only the span markup; the mention text stays. After this, the filter and backspace
     * handling no longer treat it as a unit.
     */
    public void clearMentions() {
        Editable text = getText();
        if (text == null) {
            return;
        }

        GQMentionSpan[] spans = text.getSpans(0, text.length(), GQMentionSpan.class);
        for (GQMentionSpan span : spans) {
            text.removeSpan(span);
        }
    }


    public void setOnMentionListener(OnMentionListener listener) {
        this.mentionListener = listener;
    }

    /**
     * '@' opens a mention only at index 0 or after whitespace, so "a@b" never does. index must be
     * a valid index into s.
     */
    public final boolean canStartMention(CharSequence s, int index) {
        // Only start a mention if '@' is at the start of text or preceded by whitespace
        if (index == 0) {
            return true;
        } else {
            char prevChar = s.charAt(index - 1);
            return Character.isWhitespace(prevChar) || prevChar == '\n';
        }
    }

    /**
     * Abandons the open query without notifying the listener.
     */
    public void setMentionInactive() {
        mentionStart = -1;
        mentionActive = false;
    }

    /**
     * Replaces the '@' and query (mentionStart to cursor) with a mention through MentionUtils.
     * Does nothing when no '@' is open.
     */
    public void insertMention(GQMentionUser user) {
        if (mentionStart == -1) {
            // Cannot insert mention if mentionStart is invalid
            return;
        }

        Editable editableText = getText();
        if (editableText == null) {
            return;
        }

        // End of the replaced range; the query ends at the cursor.
        int cursorPos = getSelectionStart();

        // Set flag to ignore text changes
        ignoreTextChanges = true;

        // Use MentionUtils to apply the mention span
        MentionUtils.applyMentionSpan(getContext(), editableText, mentionStart, cursorPos, user, true);

        // Clear the flag after updating the text
        ignoreTextChanges = false;

        // Update mentionStart
        mentionStart += ("@" + user.getName()).length() + 1; // +1 for the space after the mention
        // Move cursor to after the inserted mention
        if (mentionStart < editableText.length()) {
            // New position is the old mentionStart plus "@"+name plus one; for example 4 + 4 + 1 =
            // 9 for a three-letter name. It is clamped to the text length below.
            setSelection(mentionStart);
        } else {
            setSelection(editableText.length());
        }

        // Reset mention state
        mentionStart = -1;
        // State is cleared before the callback, so the listener sees no open mention.
        mentionActive = false;

        // Notify listener
        if (mentionListener != null) {
            mentionListener.onMentionSelected(user);
        }
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Wraps the keyboard's connection so soft-keyboard backspace goes through the mention
        // deletion rules below.
        return new MentionInputConnection(ic, true);
    }

    /**
     * Handles the two routes keyboards use for backspace, DEL key events and
     * deleteSurroundingText(1, 0), with the same rules. Keep both methods in step.
     */
    public class MentionInputConnection extends InputConnectionWrapper {
        public MentionInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Handle key events
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // Handle backspace key press
                int selectionStart = getSelectionStart();
                Editable editable = getText();

                // With the cursor at 0 there is nothing to the left to delete, and a selection is
                // deleted as usual.
                if (editable == null || selectionStart <= 0 || selectionStart != getSelectionEnd()) {
                    return super.sendKeyEvent(event);
                }

                // Check if the character to the left is whitespace (which might follow a mention)
                char charBeforeSelection = editable.charAt(selectionStart - 1);

                // Backspace on whitespace right after a mention removes the mention and the
                // whitespace together. For example, a mention at 0-4, a space at 4 and the cursor
                // at 5 gives delete(0, 5). Whitespace not preceded by a mention falls through to
                // default deletion. selectionStart > 1 keeps selectionStart - 2 non-negative.
                if (Character.isWhitespace(charBeforeSelection) && selectionStart > 1) {
                    // Check if this whitespace follows a mention
                    GQMentionSpan[] whitespaceSpans = editable.getSpans(selectionStart - 2, selectionStart - 1, GQMentionSpan.class);

                    if (whitespaceSpans.length > 0) {
                        // This is whitespace following a mention, delete the entire mention
                        GQMentionSpan span = whitespaceSpans[0];
                        int spanStart = editable.getSpanStart(span);

                        // Delete the mention text and the whitespace
                        editable.delete(spanStart, selectionStart);

                        // Move cursor to start of deleted content
                        GQEditText.this.setSelection(spanStart);

                        // Consume the key event
                        return true;
                    }
                } else {
                    // Normal mention deletion logic
                    GQMentionSpan[] spans = editable.getSpans(selectionStart - 1, selectionStart, GQMentionSpan.class);

                    // A mention ending at or covering the character before the cursor is removed
                    // in full, and the cursor moves to where it began.
                    if (spans.length > 0) {
                        // Delete the entire mention
                        GQMentionSpan span = spans[0];
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        editable.delete(spanStart, spanEnd);

                        // Move cursor to start of deleted mention
                        GQEditText.this.setSelection(spanStart);

                        // Consume the key event
                        return true;
                    }
                }
            }

            // Continue with default behavior
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Handle deletion of text, such as backspace presses
            if (beforeLength == 1 && afterLength == 0) {
                // Only single-character backspace is handled. Longer or forward deletions always
                // use the default path.
                int selectionStart = getSelectionStart();
                Editable editable = getText();

                if (editable == null || selectionStart <= 0 || selectionStart != getSelectionEnd()) {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }

                // Check if the character to the left is whitespace (which might follow a mention)
                char charBeforeSelection = editable.charAt(selectionStart - 1);

                if (Character.isWhitespace(charBeforeSelection) && selectionStart > 1) {
                    // Check if this whitespace follows a mention
                    GQMentionSpan[] whitespaceSpans = editable.getSpans(selectionStart - 2, selectionStart - 1, GQMentionSpan.class);

                    if (whitespaceSpans.length > 0) {
                        // This is whitespace following a mention, delete the entire mention
                        GQMentionSpan span = whitespaceSpans[0];
                        int spanStart = editable.getSpanStart(span);

                        // Delete the mention text and the whitespace
                        editable.delete(spanStart, selectionStart);

                        // Move cursor to start of deleted content
                        GQEditText.this.setSelection(spanStart);

                        // Return true to indicate that deletion was handled
                        return true;
                    }
                } else {
                    // Normal mention deletion logic
                    GQMentionSpan[] spans = editable.getSpans(selectionStart - 1, selectionStart, GQMentionSpan.class);

                    if (spans.length > 0) {
                        // Delete the entire mention
                        GQMentionSpan span = spans[0];
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        editable.delete(spanStart, spanEnd);

                        // Move cursor to start of deleted mention
                        GQEditText.this.setSelection(spanStart);

                        // Return true to indicate that deletion was handled
                        return true;
                    }
                }
            }

            // Continue with default behavior
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }


    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // The setSelection calls below re-enter this method with the adjusted range.
        super.onSelectionChanged(selStart, selEnd);

        Editable editableText = getText();
        if (editableText == null) {
            return;
        }

        if (selStart != selEnd) {
            // The user has selected a range of text
            // Adjust selection boundaries to prevent selecting partial mentions

            // Get current spans at selection boundaries
            GQMentionSpan[] startSpans = editableText.getSpans(selStart, selStart, GQMentionSpan.class);
            // selEnd - 1 is the last selected character; selEnd itself lies after the range.
            GQMentionSpan[] endSpans = editableText.getSpans(selEnd - 1, selEnd - 1, GQMentionSpan.class);

            // Adjust the start of the selection if inside a mention
            if (startSpans.length > 0 && isInsideMention(selStart)) {
                // A start strictly inside a mention moves to its end, leaving the mention out of
                // the selection. A start at its edge keeps the whole mention selected.
                int newStart = editableText.getSpanEnd(startSpans[0]);
                setSelection(newStart, selEnd);
            }

            // Adjust the end of the selection if inside a mention
            if (endSpans.length > 0 && isInsideMention(selEnd)) {
                // An end strictly inside a mention moves to its start, leaving the mention out.
                int newEnd = editableText.getSpanStart(endSpans[0]);
                setSelection(selStart, newEnd);
            }
        } else {
            // Cursor position changed
            // Ensure the cursor is not inside a mention
            GQMentionSpan[] spans = editableText.getSpans(selStart, selStart, GQMentionSpan.class);
            // A cursor in or touching a mention jumps one past its end. For example, a mention at
            // 0-4 sends the cursor to 5, past the following space.
            if (spans.length > 0) {
                // Move cursor to end of mention
                int newPos = editableText.getSpanEnd(spans[0]) + 1; // +1 to move past the mention
                // Ensure the new position is within text length
                if (newPos > editableText.length()) {
                    // A mention at the very end of the text has no character after it.
                    newPos = editableText.length();
                }
                setSelection(newPos);
            }
        }
    }


    @Override
    public boolean onTextContextMenuItem(int id) {
        Editable editableText = getText();
        if (editableText == null) {
            return super.onTextContextMenuItem(id);
        }

        // Selection start can exceed end when selected backwards.
        int selectionStart = Math.min(getSelectionStart(), getSelectionEnd());
        int selectionEnd = Math.max(getSelectionStart(), getSelectionEnd());

        switch (id) {
            case android.R.id.cut:
            case android.R.id.copy:
                // Only boundaries strictly inside a mention block the action, so whole mentions
                // can still be cut or copied. Returning false skips super, leaving text and
                // clipboard untouched.
                if (isInsideMention(selectionStart) || isInsideMention(selectionEnd)) {
                    // Prevent cut/copy if editing partial mentions
                    String action = (id == android.R.id.cut) ? "cut" : "copy";
                    Toast.makeText(getContext(), "Cannot " + action + " partial mentions.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case android.R.id.paste:
                // Only the start is checked; pasting replaces the range from there.
                if (isInsideMention(selectionStart)) {
                    // Prevent pasting inside a mention
                    Toast.makeText(getContext(), "Cannot paste within a mention.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
        }

        return super.onTextContextMenuItem(id);
    }

    @Override
    public boolean performLongClick() {
        // This method is called when the text is long-clicked
        return super.performLongClick();
    }


    /**
     * True only strictly between span edges. For a span at 3-8, positions 3 and 8 give false and 4
     * to 7 give true.
     */
    public final boolean isInsideMention(int position) {
        Editable editableText = getText();
        if (editableText == null) {
            return false;
        }

        GQMentionSpan[] spans = editableText.getSpans(position, position, GQMentionSpan.class);

        for (GQMentionSpan span : spans) {
            int spanStart = editableText.getSpanStart(span);
            int spanEnd = editableText.getSpanEnd(span);
            if (position > spanStart && position < spanEnd) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text with each mention's shown text replaced by "@" plus its email. Text without
     * mentions is returned as is.
     */
    public String getTextWithoutMentionSpans() {
        Editable editableText = getText();
        if (editableText == null) {
            return "";
        }

        String text = editableText.toString();

        StringBuilder resultBuilder = new StringBuilder(text);

        GQMentionSpan[] spans = editableText.getSpans(0, editableText.length(), GQMentionSpan.class);

        List<MentionSpanInfo> mentionSpans = new ArrayList<>();

        for (GQMentionSpan span : spans) {
            int start = editableText.getSpanStart(span);
            int end = editableText.getSpanEnd(span);
            mentionSpans.add(new MentionSpanInfo(span, start, end));
        }

        // Replacing from the last mention backwards keeps earlier offsets valid even when the
        // email length differs from the shown text. Offsets are non-negative, so the subtraction
        // cannot overflow.
        Collections.sort(mentionSpans, new Comparator<MentionSpanInfo>() {
            @Override
            public int compare(MentionSpanInfo lhs, MentionSpanInfo rhs) {
                return rhs.start - lhs.start;
            }
        });

        for (MentionSpanInfo info : mentionSpans) {
            String email = info.span.getEmail();
            String mentionText = "@" + email;
            resultBuilder.replace(info.start, info.end, mentionText);
        }

        return resultBuilder.toString();
    }

    /**
     * Snapshot of a span and its offsets taken before any replacement.
     */
    public static class MentionSpanInfo {
        public GQMentionSpan span;
        public int start;
        public int end;

        public MentionSpanInfo(GQMentionSpan span, int start, int end) {
            this.span = span;
            this.start = start;
            this.end = end;
        }
    }
    /**
     * Suppresses mention tracking during setText. mentionStart and mentionActive are left as they
     * were.
     */
    public void setTextSilently(CharSequence text) {
        ignoreTextChanges = true;
        setText(text);
        ignoreTextChanges = false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Local broadcast with the new width, height and source, sent before the superclass
        // handles the change.
        Intent intent = new Intent(ON_SIZE_CHANGED);
        intent.putExtra(NEW_WIDTH, w);
        intent.putExtra(NEW_HEIGHT, h);
        intent.putExtra(SOURCE, source);
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getContext());
        mgr.sendBroadcast(intent);
        super.onSizeChanged(w, h, oldw, oldh);

    }

    public void setSource(String source) {
        this.source = source;
    }
}
