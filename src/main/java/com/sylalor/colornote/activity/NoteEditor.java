/*
 * Runs the single-note screen: onCreate resolves the note's row, inserting a placeholder row for
 * an insert, then builds the toolbar, the text and checklist views and the overflow menu, and
 * shows the content either directly or after the password prompt. Text notes are edited in an
 * EditText whose changes feed an undo stack. Checklists are held in a NoteSource and redrawn by
 * refreshList through an edit adapter or a view adapter. setEditing switches between the view and
 * edit layouts, and applyColor reloads the row to recolour the views and the date bar. save writes
 * through the content resolver on back, on pause, after colour changes and before most menu
 * actions, and the tutorial steps replay clicks through these same listeners.
 */
package com.sylalor.colornote.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity2.checklist.NoteSource;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.ChecklistItem;
import com.sylalor.colornote.data.ColorNames;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.dialog.ColorSelectorDialog;
import com.sylalor.colornote.dialog.DialogFactory;
import com.sylalor.colornote.dialog.EnterTextDialog;
import com.sylalor.colornote.dialog.PasswordDialog;
import com.sylalor.colornote.error.NoteException;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.menu.MenuFactory;
import com.sylalor.colornote.menu.MenuItemHost;
import com.sylalor.colornote.noteops.NoteActions;
import com.sylalor.colornote.notetype.ChecklistNoteType;
import com.sylalor.colornote.receiver.NoteWidgetUpdater;
import com.sylalor.colornote.service.BackgroundSyncService;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.tutorial.TutorialHelper;
import com.sylalor.colornote.tutorial.TutorialManager.TutorialStep;
import com.sylalor.colornote.undo.TextEditCommand;
import com.sylalor.colornote.undo.UndoStack;
import com.sylalor.colornote.view.ChecklistAdapter;
import com.sylalor.colornote.view.ChecklistEditAdapter;
import com.sylalor.colornote.view.DateTimeHolder;
import com.sylalor.colornote.view.DragDropListView;
import com.sylalor.colornote.view.EditorToolbar;
import com.sylalor.colornote.view.LinedEditText;
import com.sylalor.colornote.view.LinedTextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Views and edits one note, text or checklist, opened by NoteIntents with INSERT, VIEW or EDIT.
 * A new note starts as a blank placeholder row (active_state 256); leaving the editor writes the
 * note back, or removes the placeholder when nothing was written.
 */
public class NoteEditor extends ThemeFragmentActivity implements MenuItemHost {
    /**
     * Content URI of the note's row. It is set to null once the row is deleted, and after that
     * save does nothing.
     */
    private Uri uri;
    /**
     * Last loaded copy of the row. save and applyColor reload it, so the comparisons in save are
     * made against what is stored.
     */
    private NoteItem note;
    /**
     * Read once in onCreate. Everywhere in this class 16 is handled as a checklist and any other
     * value as text.
     */
    private int type;
    /**
     * Colour index shown on screen. The colour dialog changes it, and save writes it as
     * color_index.
     */
    private int color;
    /**
     * Starts true for INSERT and EDIT intents and false for any other action, such as VIEW.
     */
    private boolean editing;
    /**
     * True from the placeholder insert until the first save that writes the row. While it is true,
     * an empty note is not written, and back leaves the editor instead of switching to view mode.
     */
    private boolean isNew;
    /** True while the content of a locked note is hidden behind the password prompt. */
    private boolean locked;

    private EditorToolbar toolbar;
    private DateTimeHolder dateTime;
    private LinedEditText editText;
    private LinedTextView viewText;
    private View textScroll;
    private DragDropListView listView;
    private View addItem;
    /**
     * Checklist items in memory. showNote fills them from the parsed content, and getText
     * serializes them back for save.
     */
    private final NoteSource source = new NoteSource();
    /**
     * History of text edits only: undoWatcher is the only place that adds to it, so checklist
     * changes never enter it.
     */
    private final UndoStack undoStack = new UndoStack();
    /**
     * Set while text is changed by code rather than by typing, so undoWatcher records nothing
     * during that time. showNote sets it around loading the content, and NoteTextEdit sets it
     * through setSuppressed.
     */
    private boolean suppressUndo;

    /** Puts the editor's text back and forth for the undo stack. */
    class NoteTextEdit extends TextEditCommand {
        NoteTextEdit(int baseLength, int position, CharSequence before, CharSequence after,
                int cursorBefore, int cursorAfter) {
            super(baseLength, position, before, after, cursorBefore, cursorAfter);
        }

        /**
         * Maps the base command's suppression switch onto suppressUndo, which undoWatcher checks
         * before it records anything.
         */
        @Override
        protected void setSuppressed(boolean suppressed) {
            suppressUndo = suppressed;
        }

        @Override
        protected Editable getEditable() {
            // Returns the live buffer of the editor, so undo and redo change the visible text
            // directly.
            return editText.getText();
        }
    }

    /**
     * beforeTextChanged captures the replaced text and the cursor, and onTextChanged pairs them
     * with the replacement into one command.
     */
    private final TextWatcher undoWatcher = new TextWatcher() {
        CharSequence before;
        int cursorBefore;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Copied to a String because s keeps changing. For example, typing x over a selected
            // "ab" at 3 stores "ab" here, and onTextChanged then records "x" at start 3 with the
            // cursor after it at 4.
            before = s.subSequence(start, start + count).toString();
            cursorBefore = editText.getSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The parameter named before shadows the field, so the captured text is read as
            // this.before. s.length() is the length after the change.
            if (!suppressUndo) {
                undoStack.add(new NoteTextEdit(s.length(), start, this.before,
                        s.subSequence(start, start + count).toString(), cursorBefore, start + count));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme(1);
        setContentView(R.layout.note_editor);
        toolbar = new EditorToolbar(findViewById(R.id.editor_toolbar));
        dateTime = new DateTimeHolder(findViewById(R.id.datetime_bar));
        editText = findViewById(R.id.edit_note);
        viewText = findViewById(R.id.view_note);
        textScroll = findViewById(R.id.text_scroll);
        listView = findViewById(R.id.checklist);
        addItem = findViewById(R.id.add_item);

        Intent intent = getIntent();
        // An insert creates the row first, so the rest of the editor always works on an existing
        // URI.
        if (Intent.ACTION_INSERT.equals(intent.getAction())) {
            ContentValues values = new ContentValues();
            // Type, colour and folder come from extras. Type and folder default to 0, and colour
            // defaults to the user's default colour.
            values.put("type", intent.getIntExtra("sylalor.intent.extra.TYPE", 0));
            values.put("note_type", 0);
            values.put("color_index", intent.getIntExtra("sylalor.intent.extra.COLOR",
                    NoteSettings.getDefaultColor(this)));
            values.put("folder_id", intent.getIntExtra("sylalor.intent.extra.FOLDER", 0));
            // save later writes 0 here on the first real write, or save(true) deletes the row if
            // nothing was ever entered.
            values.put("active_state", 256);
            if (intent.hasExtra("sylalor.intent.extra.REMINDER_DATE")) {
                // One date fills both reminder_date and reminder_base. The reminder type defaults
                // to 0 when only a date is given.
                long date = intent.getLongExtra("sylalor.intent.extra.REMINDER_DATE", 0);
                values.put("reminder_type",
                        intent.getIntExtra("sylalor.intent.extra.REMINDER_TYPE", 0));
                values.put("reminder_date", date);
                values.put("reminder_base", date);
            }
            // The row is inserted at the intent's data URI. A null result leaves uri null, and the
            // check below closes the editor.
            uri = getContentResolver().insert(intent.getData(), values);
            isNew = true;
            editing = true;
        } else {
            uri = intent.getData();
            // Any action other than EDIT opens the note in view mode.
            editing = Intent.ACTION_EDIT.equals(intent.getAction());
        }
        // note is null both when the insert failed and when no row matches the URI.
        note = uri == null ? null : NoteQuery.getNote(this, uri);
        if (note == null) {
            Toaster.createToastFromResource(this, R.string.error_note_notexist,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        type = note.getType();
        color = note.getColor();
        // Taken from the stored row. While it is true, save does nothing and the content stays
        // hidden until the password check passes.
        locked = note.isLocked();

        // The watcher is attached before any content is loaded, which is why showNote suppresses
        // recording and the new-note block clears the stack afterwards.
        editText.addTextChangedListener(undoWatcher);
        toolbar.setEditClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing(true);
            }
        });
        toolbar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setColorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DialogFactory.newColorSelector(color, color,
                        new ColorSelectorDialog.ColorSelectListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {
                                // The colour is written at once rather than on leaving. A new note
                                // with no title and no text is still not written.
                                color = selectedColor;
                                save(false);
                                applyColor();
                                showTutorialStep(TutorialStep.STEP22_BACK_TO_SAVE_NOTE, null,
                                        backAction);
                            }
                        }));
            }
        });
        viewText.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setEditing(true);
                return true;
            }
        });
        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same list dialog serves both adding and editing items. Here it adds the
                // entered text as a new item.
                DialogFragment f = DialogFactory.newListDialog(NoteEditor.this,
                        new EnterTextDialog.OnTextEnteredListener() {
                            @Override
                            public void onTextEntered(String text) {
                                // Empty input adds nothing, but the tutorial steps below still
                                // advance.
                                if (text.length() > 0) {
                                    source.add(text);
                                    refreshList();
                                }
                                showTutorialStep(TutorialStep.STEP11_CHECKLIST_NEXT_ITEM, addItem,
                                        addItemAction);
                                showTutorialStep(TutorialStep.STEP14_BACK_TO_SAVE_NOTE, null,
                                        backAction);
                            }
                        }, R.string.menu_add);
                showDialog(f);
                // Runs the pending show transaction now, so the dialog and its input field exist
                // for the lookups below. Without it, getDialog could still return null.
                getSupportFragmentManager().executePendingTransactions();
                final AlertDialog dialog = (AlertDialog) f.getDialog();
                final View input = dialog.findViewById(R.id.edit);
                Runnable focus = new Runnable() {
                    @Override
                    public void run() {
                        input.requestFocus();
                    }
                };
                // Two steps point at the same field. The first only focuses it, and the second
                // then points at OK and clicks it.
                showTutorialStep(TutorialStep.STEP10_CHECKLIST_ENTER_ITEM, input, focus);
                showTutorialStep(TutorialStep.STEP12_CHECKLIST_ENTER_ITEM, input, new Runnable() {
                    @Override
                    public void run() {
                        final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        showTutorialStep(TutorialStep.STEP13_CHECKLIST_OK_ITEM, ok, new Runnable() {
                            @Override
                            public void run() {
                                ok.performClick();
                            }
                        });
                    }
                });
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // In view mode a tap toggles the item's check mark, saves and redraws. In edit
                // mode it opens the text dialog instead.
                if (!editing) {
                    source.toggle(position);
                    save(false);
                    refreshList();
                    final View edit = findViewById(R.id.edit_btn);
                    showTutorialStep(TutorialStep.STEP19_EDIT_NOTE, edit, new Runnable() {
                        @Override
                        public void run() {
                            edit.performClick();
                            final View colorButton = findViewById(R.id.color_btn);
                            showTutorialStep(TutorialStep.STEP20_CHANGE_COLOR, colorButton,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            colorButton.performClick();
                                        }
                                    });
                        }
                    });
                    return;
                }
                DialogFactory.ListFragment f = (DialogFactory.ListFragment) DialogFactory
                        .newListDialog(NoteEditor.this, new EnterTextDialog.OnTextEnteredListener() {
                            @Override
                            public void onTextEntered(String text) {
                                // The captured position picks the item. The change is only in
                                // memory until the next save.
                                source.getItem(position).setText(text);
                                refreshList();
                            }
                        }, R.string.checklist);
                // Passes the item's current text to the dialog before it is shown.
                f.applyFilter(source.getItem(position).getText());
                showDialog(f);
            }
        });
        listView.setDropListener(new DragDropListView.OnItemDropListener() {
            @Override
            public void onItemDropped(int from, int drop) {
                // A drop only reorders the in-memory items, and storage follows at the next save.
                source.move(from, drop);
                refreshList();
            }
        });

        MenuBarController menu = new MenuBarController(IconDrawableCache.getDefaultInstance(), this,
                0);
        menu.addPopupItem(R.id.undo, R.raw.ic_revert, R.string.menu_undo);
        menu.addPopupItem(R.id.redo, R.raw.ic_next, R.string.menu_redo);
        menu.addPopupItem(R.id.reminder, R.raw.ic_notifications, R.string.menu_reminder);
        // Only checklists get this entry. Its sort and check entries come back through
        // onMenuAction and changeItems.
        if (type == 16) {
            menu.addPopupItem(R.id.list_function, R.raw.ic_check_note, R.string.menu_list_function);
        }
        menu.addPopupItem(R.id.archive, R.raw.ic_archive_box, R.string.note_archive);
        menu.addPopupItem(R.id.delete, R.raw.ic_delete, R.string.menu_delete);
        toolbar.setupMenu(menu);

        // Both content views stay hidden until the password matches. Cancelling the prompt closes
        // the editor.
        if (locked) {
            textScroll.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            showDialog(DialogFactory.newPasswordPrompt(new PasswordDialog.PasswordChecker() {
                @Override
                public boolean check(String password) {
                    // A mismatch returns false and leaves the note hidden.
                    if (!password.equals(ColorNames.getPassword(NoteEditor.this))) {
                        return false;
                    }
                    // Cleared before showNote, so that save stops skipping this note.
                    locked = false;
                    showNote();
                    return true;
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }, false, 0));
        } else {
            showNote();
        }
        // Shared subject and text fill a new note. The undo stack is then cleared, so this
        // prefilled text cannot be undone.
        if (isNew) {
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (subject != null) {
                toolbar.setTitleText(subject);
            }
            if (text != null) {
                editText.setText(text);
            }
            undoStack.clear();
        }
        // The first tutorial step depends on the case: a new checklist, a new text note, or an
        // existing checklist that is not locked.
        if (isNew && type == 16) {
            showTutorialStep(TutorialStep.STEP8_INPUT_TITLE, toolbar.getTitle(), new Runnable() {
                @Override
                public void run() {
                    toolbar.focusTitle();
                    showTutorialStep(TutorialStep.STEP9_ADD_CHECKLIST_ITEM, addItem, addItemAction);
                }
            });
        } else if (isNew) {
            showTutorialStep(TutorialStep.STEP4_TEXT_EDITOR, editText, new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                }
            });
        } else if (type == 16 && !locked) {
            showTutorialStep(TutorialStep.STEP18_CHECK_OFF_ITEM, listView, new Runnable() {
                @Override
                public void run() {
                    // Replays a tap on the first row, which in view mode toggles that item and
                    // saves.
                    listView.performItemClick(listView.getChildAt(0), 0, 0);
                }
            });
        }
    }

    // The tutorial's steps in the editor: each points at a view, and its click goes on from there.

    private void showTutorialStep(TutorialStep step, View target, Runnable action) {
        // The action is what the step's click runs. A step that is not the current one shows
        // nothing.
        TutorialHelper.showStepIfCurrent(this, step, target, action);
    }

    private final Runnable addItemAction = new Runnable() {
        @Override
        public void run() {
            addItem.performClick();
        }
    };

    private final Runnable backAction = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    /**
     * Used where a tutorial path leaves the editor outright, bypassing the switch to view mode in
     * onBackPressed.
     */
    private final Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private void showNote() {
        String text;
        try {
            // Reading the content can throw NoteException. The editor then shows an error and
            // closes without filling any view.
            text = note.getContent(this);
        } catch (NoteException e) {
            Toaster.createToastFromResource(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        toolbar.setTitleText(note.getTitle());
        if (type == 16) {
            // Checklist text is normalized first and then parsed into the items that the list
            // adapters read.
            source.setItems(ChecklistNoteType.parseItems(ChecklistNoteType.normalizeChecklist(text)));
        } else {
            // Keeps the loading of the stored text out of the undo history.
            suppressUndo = true;
            editText.setText(text);
            suppressUndo = false;
        }
        // Re-applies the current mode so that the visible views match the loaded content.
        setEditing(editing);
    }

    private void setEditing(boolean edit) {
        editing = edit;
        boolean checklist = type == 16;
        // Text notes use the scroll area with its two text views. Checklists use the list, and
        // show the add button only in edit mode. This method changes views only and saves nothing.
        textScroll.setVisibility(checklist ? View.GONE : View.VISIBLE);
        listView.setVisibility(checklist ? View.VISIBLE : View.GONE);
        addItem.setVisibility(checklist && edit ? View.VISIBLE : View.GONE);
        editText.setVisibility(edit ? View.VISIBLE : View.GONE);
        viewText.setVisibility(edit ? View.GONE : View.VISIBLE);
        if (edit) {
            toolbar.enterColorMode(checklist, color);
        } else {
            // View mode shows a copy of the editor's current text, so unsaved edits appear there
            // too.
            viewText.setText(editText.getText().toString());
            toolbar.showViewMode();
        }
        // The list adapter depends on the mode, so it is rebuilt on every switch.
        refreshList();
        applyColor();
    }

    private void refreshList() {
        // Each change builds a new adapter rather than notifying the old one. Text notes have no
        // list, so nothing happens for them.
        if (type != 16) {
            return;
        }
        if (editing) {
            // Each row button holds its position in its tag. Up moves the item from p to p-1 and
            // down moves it from p to p+1; for example, up on row 2 calls move(2, 1).
            View.OnClickListener up = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    source.move(position, position - 1);
                    refreshList();
                }
            };
            View.OnClickListener down = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    source.move(position, position + 1);
                    refreshList();
                }
            };
            View.OnClickListener delete = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source.remove((Integer) v.getTag());
                    refreshList();
                }
            };
            ChecklistEditAdapter adapter = new ChecklistEditAdapter(this, source, color, up, down,
                    delete);
            adapter.setTextSize(NoteSettings.getItemTextSize(this));
            listView.setAdapter(adapter);
        } else {
            // The rows take their text colour from the palette's text colours by this index: 1 is
            // the primary text colour.
            ChecklistAdapter adapter = new ChecklistAdapter(this, source, 1, true);
            adapter.setFontSize(NoteSettings.getItemTextSize(this));
            listView.setAdapter(adapter);
        }
    }

    private void applyColor() {
        toolbar.setColor(color);
        editText.setColor(color);
        viewText.setColor(color);
        listView.setColor(color);
        // A fresh read picks up changes made elsewhere, such as a new reminder. The lines below
        // rely on the row still existing.
        note = NoteQuery.getNote(this, uri);
        // Completed notes get a different title style from all other notes.
        toolbar.applyTextStyle(note.isCompleted() ? 2 : 3, ThemeManager.getPalette(this), color);
        dateTime.bindNote(editing, false, note);
        dateTime.applyColor(color);
    }

    private void showDialog(DialogFragment dialog) {
        // All dialogs share one fragment tag.
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private String getText() {
        // The checklist is serialized from the current items, so unsaved moves, edits and toggles
        // are included.
        if (type == 16) {
            return ChecklistNoteType.serializeItems(source.getItems());
        }
        return editText.getText().toString();
    }

    /**
     * Writes title, text and colour back. A new note with neither title nor text is not written;
     * on leaving, its placeholder row is removed. A locked note is written only once its content
     * was opened, and is locked again after.
     */
    void save(boolean leaving) {
        // Returns at once after the row was deleted, or while the note's content is still hidden.
        if (uri == null || locked) {
            return;
        }
        String title = toolbar.getTitleText();
        String text = getText();
        // Empty means no title and text that is blank after trimming. For example, a new note
        // holding only spaces and a newline counts as empty.
        if (isNew && title.length() == 0 && text.trim().length() == 0) {
            // Only on leaving is the placeholder removed. A save during editing keeps it, so the
            // note can still be filled in.
            if (leaving) {
                getContentResolver().delete(uri, null, null);
                uri = null;
            }
            return;
        }
        // A text note is titled by its first line, unless it was given a title other than that.
        if (type != 16 && !note.isLocked() && (title.length() == 0
                || title.equals(ViewUtils.extractTitle(note.getContent())))) {
            // Reached when the title is empty or equals the title derived from the last stored
            // text. A derived title therefore follows the text, while a title typed by hand is
            // kept.
            title = ViewUtils.extractTitle(text);
            toolbar.setTitleText(title);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("color_index", color);
        // For a note stored as locked, the text is always written unencrypted, and the lock is set
        // again after the update. Otherwise the text is written only when the text or the title
        // changed.
        if (note.isLocked()) {
            values.put("note", text);
            values.put("encrypted", 0);
        } else if (!text.equals(note.getContent()) || !title.equals(note.getTitle())) {
            values.put("note", text);
        }
        // The first write turns the placeholder into a normal row with active_state 0.
        if (isNew) {
            values.put("active_state", 0);
        }
        getContentResolver().update(uri, values, null, null);
        if (ColorNoteApp.isRealtimeSyncEnabled(this)) {
            BackgroundSyncService.startRealtimeSave(this);
        }
        // Cleared after the update, so later saves of an emptied note keep the row.
        isNew = false;
        if (note.isLocked()) {
            // A failure to lock again is only reported. The widget refresh and the reload below
            // still run.
            try {
                NoteQuery.setLocked(this, uri, true);
            } catch (NoteException e) {
                Toaster.createToastFromResource(this, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
        NoteWidgetUpdater.refreshFromUri(this, uri);
        // Reloaded so that the next save compares against what was just written.
        note = NoteQuery.getNote(this, uri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the reminder screen: the date bar shows the note's reminder as it now stands.
        if (uri != null && note != null) {
            // Skipped once the note was deleted and uri cleared.
            applyColor();
        }
        showTutorialStep(TutorialStep.STEP26_BACK_TO_RETURN_TO_NOTES, null, finishAction);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause saves. Only when the activity is finishing does an empty new note lose its
        // placeholder row.
        save(isFinishing());
        // This extra sync runs only for an editor opened from a widget, and only when sync is
        // available.
        if (isFinishing() && "WIDGET".equals(getIntent().getStringExtra("EXTRA_VIEW_FROM"))
                && ColorNoteApp.isSyncAvailable(this)) {
            BackgroundSyncService.startExitWidgetSync(this);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back saves and drops to view mode instead of leaving. A new note that is
        // still empty stays new after save, so it leaves here, and onPause then removes its row.
        if (editing && !locked) {
            save(false);
            if (!isNew) {
                setEditing(false);
                showTutorialStep(TutorialStep.STEP5_TEXT_COMPLETE, null, finishAction);
                showTutorialStep(TutorialStep.STEP15_CHECKLIST_FINISH, null, backAction);
                final View overflow = findViewById(R.id.overflow_btn);
                // Steps 23 and 24 both point at the overflow button, and the second step opens the
                // menu.
                showTutorialStep(TutorialStep.STEP23_EDITOR_MENU, overflow, new Runnable() {
                    @Override
                    public void run() {
                        showTutorialStep(TutorialStep.STEP24_CHOOSE_REMINDER, overflow,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        overflow.performClick();
                                    }
                                });
                    }
                });
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onMenuAction(int id, String key, MenuOrigin menuOrigin) {
        if (id == R.id.undo) {
            // Undo and redo act only on the text editor's history.
            undoStack.undo(false);
        } else if (id == R.id.redo) {
            undoStack.redo(false);
        } else if (id == R.id.reminder) {
            save(false);
            // Saved first, so that the reminder screen works on the stored note. onResume
            // refreshes the date bar when it returns.
            NoteActions.showReminderSettings(this, Collections.singletonList(uri));
        } else if (id == R.id.archive) {
            // Saved first, so the archived row holds the latest edits.
            save(false);
            NoteQuery.archiveNote(this, uri);
            finish();
        } else if (id == R.id.delete) {
            // Deleting needs no save. Clearing uri makes the save in onPause return at once.
            NoteQuery.removeNote(this, uri, note.getFolderId());
            uri = null;
            finish();
        } else if (id == R.id.list_function) {
            showDialog(MenuFactory.createListMenu(this, this).createDialogFragment(this));
        } else if (id == R.id.sort_by_status || id == R.id.sort_alphabetically
                || id == R.id.check_all || id == R.id.uncheck_all || id == R.id.remove_checked) {
            // Entries from the checklist menu return through this host callback.
            changeItems(id);
        } else {
            return false;
        }
        return true;
    }

    /** Runs an entry of the checklist menu on the items, then saves them. */
    private void changeItems(int id) {
        List<ChecklistItem> items = source.getItems();
        if (id == R.id.sort_by_status) {
            // Unchecked items first; the sort is stable, so each group keeps its order.
            Collections.sort(items, new Comparator<ChecklistItem>() {
                @Override
                public int compare(ChecklistItem a, ChecklistItem b) {
                    return Boolean.compare(a.isChecked(), b.isChecked());
                }
            });
        } else if (id == R.id.sort_alphabetically) {
            Collections.sort(items, new Comparator<ChecklistItem>() {
                @Override
                public int compare(ChecklistItem a, ChecklistItem b) {
                    return a.getText().compareToIgnoreCase(b.getText());
                }
            });
        } else if (id == R.id.remove_checked) {
            // Walks backwards so that removing index i does not shift the indexes still to visit.
            // For example, with items 0 and 1 checked, item 1 is removed first and then item 0.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).isChecked()) {
                    source.remove(i);
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                // An item is toggled when its state differs from the target, which is checked for
                // check_all and unchecked for uncheck_all.
                if (items.get(i).isChecked() != (id == R.id.check_all)) {
                    source.toggle(i);
                }
            }
        }
        // The changed items are saved at once and then redrawn.
        save(false);
        refreshList();
    }

    /**
     * The menu lifecycle callbacks need no action in this editor.
     */
    @Override
    public void onMenuBuilt(MenuBarController controller) {
    }

    @Override
    public void onMenuShown(MenuBarController controller) {
    }

    @Override
    public void onMenuHidden(MenuBarController controller) {
    }
}
