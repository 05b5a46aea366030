/*
 * Lists search-history strings, each in a row with a history icon, the text and a delete button.
 * Rows are inflated once and then reused. The delete button's tag is set to the current position
 * on every getView call, so one shared click listener can tell which entry was tapped.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;

import java.util.List;

public class SearchHistoryAdapter extends ArrayAdapter<String> {
	LayoutInflater inflater;
	View.OnClickListener deleteClickListener;
	public SearchHistoryAdapter(Context context, List<String> histories) {
		super(context, 0, histories);
		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	/**
	 * getView attaches this listener only when it inflates a new row, so rows created before this
	 * call keep their earlier listener or none.
	 */
	public void setDeleteClickListener(View.OnClickListener click) {
		this.deleteClickListener = click;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_history, parent, false);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumNoteIcon(R.raw.ic_history));
			ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
			delete.setImageDrawable(IconDrawableCache.getDefaultInstance().getSmallNoteIcon(R.raw.ic_close_x));
			delete.setOnClickListener(this.deleteClickListener);
		}
		// The text color is applied again on each bind from the current palette, so reused rows
		// follow the active theme.
		ThemePalette palette = ThemeManager.getPalette(getContext());
		TextView text = (TextView) convertView.findViewById(android.R.id.text1); 
		text.setText(getItem(position));
		text.setTextColor(palette.getActiveColor());
		convertView.findViewById(R.id.delete).setTag(position);
		return convertView;
	}
}
