/*
 * Shows a top-aligned list of text items. When an item is tapped, it sends the Handler an empty
 * message whose code comes from the matching slot of responds, then dismisses itself.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelredor.neo.R;

public class ListDialog extends Dialog implements AdapterView.OnItemClickListener {

	public static final String TAG = "ListDialog";
	Context ctx;
	ListView list;
	Handler handler;
	/**
	 * Matches menu_items by index, so it needs at least as many entries as there are items.
	 */
	int[] responds;
	String[] menu_items;

	public ListDialog(Context context, Handler handler, int[] responds, String[] menu_items) {
		super(context, R.style.Dialog);
		this.ctx = context;
		this.handler = handler;
		this.responds = responds;
		this.menu_items = menu_items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_listmenu);
		getWindow().setGravity(Gravity.TOP);
		setView();

	}

	private void setView() {
		list = (ListView) findViewById(R.id.list_menu);
		list.setDivider(null);
		list.setOnItemClickListener(this);

		// Each string is shown through the item_simple_menu_txt row layout.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( ctx, R.layout.item_simple_menu_txt, menu_items );
		list.setAdapter(adapter);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the third item, at position 2, sends responds[2].
		handler.sendEmptyMessage(responds[position]);
		dismiss();
	}


}
