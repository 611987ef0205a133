/*
 * Binds rows of a database cursor to list items built from the item_content layout, showing each
 * row's title and source columns with the theme image hidden. The CursorAdapter base class calls
 * newView to inflate a row when none can be reused, and calls bindView to fill a new or recycled
 * row, so all per-row data is set in bindView.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;

public class ContentCursorAdapter extends CursorAdapter {
	public static final String TAG = "ContentCursorAdapter";
	Context ctx;
	AppContext app;
	LayoutInflater inflater;

	public ContentCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		ctx = context;
		app = (AppContext) ctx.getApplicationContext();
		// The cast requires the context passed in to be an Activity; any other context throws
		// ClassCastException here.
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.item_content, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_source = (TextView) view.findViewById(R.id.tv_source);
		ImageView iv_theme = (ImageView) view.findViewById(R.id.iv_theme);

		// getColumnIndex returns -1 for a column the cursor lacks, so the query must select both
		// title and source columns.
		tv_title.setText(cursor.getString(cursor.getColumnIndex("title")));
		tv_source.setText(cursor.getString(cursor.getColumnIndex("source")));
		iv_theme.setVisibility(View.GONE);
	}
}
