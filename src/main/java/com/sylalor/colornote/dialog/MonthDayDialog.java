/*
 * Shows one day's notes in a list under a formatted date title, with an add button and, for the
 * NoteActivity owner, previous and next day arrows. Every action forwards to the owner's
 * DayActionListener and then dismisses the dialog, so the owner decides what to show next. The
 * constructor builds the views through initViews. After that, showNotes fills the list from
 * NoteItems or showCursor fills it from a cursor, and each call replaces the list's adapter and
 * item click handler.
 */
package com.sylalor.colornote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.activity.Today;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.colornote.view.DebouncedItemClickListener;
import com.sylalor.colornote.view.NoteListCursorAdapter;
import com.sylalor.colornote.view.NoteItemAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthDayDialog extends Dialog {
    
    TextView title;
    ListView list;
    View addButton;
    DayActionListener listener;
    
    public interface DayActionListener {
        void onPreviousDay();
        void onNextDay();
        void onAddNote();
        void onNoteSelected(long id);
    }
    
    
    /**
     * Must run before showNotes or showCursor, since it assigns the title and list fields they
     * use. When navigation is false the arrows are GONE and get no click handlers.
     */
    void initViews(final DayActionListener listener, View.OnCreateContextMenuListener sub, boolean navigation) {
        
        setContentView(R.layout.dialog_month_day);
        setCanceledOnTouchOutside(true);
        
        this.listener = listener;
        title = (TextView) findViewById(R.id.title);
        list = (ListView) findViewById(R.id.list);
        
        ThemeManager tm = ThemeManager.getInstance(getContext());
        int bgcolor = tm.getColor(5); 
        findViewById(R.id.list_container).setBackgroundColor(bgcolor);
        
        final ImageView next = (ImageView)findViewById(R.id.next);
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (navigation) {
            next.setVisibility(View.VISIBLE);
            prev.setVisibility(View.VISIBLE);
            next.setImageDrawable(IconDrawableCache.getDefaultInstance().getToolbarIcon(R.raw.ic_keyboard_arrow_right));
            next.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    listener.onNextDay();
                    dismiss();
                }
            });
            prev.setImageDrawable(IconDrawableCache.getDefaultInstance().getToolbarIcon(R.raw.ic_keyboard_arrow_left));
            findViewById(R.id.prev).setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    listener.onPreviousDay();
                    dismiss();
                }
            });
        } else {
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
        }
        
        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onDebouncedClick(View v) {
                listener.onAddNote();
                dismiss();
            }
        });
        
        // The Today constructor passes null here, so its list gets no context menu listener.
        if (sub != null) {
            list.setOnCreateContextMenuListener(sub);
        }
        
        // Focus moves to the add button each time the dialog is shown.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                addButton.requestFocus();
            }
        });
        
        
    }
    
    /**
     * Factory for the NoteActivity variant, which has day navigation and uses the activity as its
     * context menu listener.
     */
    public static MonthDayDialog create(NoteActivity owner) {
        return new MonthDayDialog(owner);
    }

    /**
     * Factory for the Today variant, without navigation arrows or a context menu listener.
     */
    public static MonthDayDialog createFromToday(Today owner) {
        return new MonthDayDialog(owner);
    }

    
    public void showNotes(Calendar cal, ArrayList<NoteItem> items) {
        title.setText(DateFormatHelper.getInstance(getContext()).formatDate(cal.getTimeInMillis()));
        
        // The adapter starts with an empty list and is then filled through updateItems with the
        // given items and the day's Calendar.
        NoteItemAdapter adapter = NoteItemAdapter.ofNotes(getContext(), new ArrayList<NoteItem>(), 5);
        adapter.updateItems(items, 5, false, cal);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new DebouncedItemClickListener(400L) {

            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's NoteItem is looked up by position, and its own id, not the row
                // id from the click, is passed on.
                NoteItem item = (NoteItem)list.getAdapter().getItem(position); 
                listener.onNoteSelected(item.getId());
                dismiss();
            }
            
        });
        
    }
    
    public void showCursor(Calendar cal, Cursor cursor) {
        title.setText(DateFormatHelper.getInstance(getContext()).formatDate(cal.getTimeInMillis()));
        NoteListCursorAdapter adapter = NoteListCursorAdapter.ofNotes(getContext(), cursor, 4);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new DebouncedItemClickListener(400L) {

            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here the row id supplied by the cursor adapter is forwarded as the note id.
                listener.onNoteSelected(id);
                dismiss();
            }
        });
    }
    
    /**
     * The owner serves as both the day listener and the context menu listener, and navigation is
     * enabled.
     */
    public MonthDayDialog(NoteActivity owner) {
        super(owner.getActivity(), DialogFactory.getDialogTheme(owner.getActivity()));
        // Keep the window behind undimmed
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        initViews(owner, owner, true);
    }

    /**
     * The Today activity is the context and the listener. Unlike the other constructor, this one
     * leaves the dim-behind flag unchanged.
     */
    public MonthDayDialog(final Today owner) {
        super(owner, DialogFactory.getDialogTheme(owner));
        initViews(owner, null, false);
        
    }
    
    
}
