/*
 * Pops up a cancelable grid of emoticon images and posts the chosen one to a Handler with what
 * 300. The constructor builds the grid, with one cell for each entry of Face.faces. A tap outside
 * the grid closes the dialog.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.pelredor.neo.R;
import com.pelredor.neo.utils.Face;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public class FaceDialog extends Dialog implements AdapterView.OnItemClickListener {

	private Handler handler;

	public FaceDialog( Context context, Handler handler ) {
		super(context, R.style.Dialog2);
		this.handler = handler;

		this.setContentView(R.layout.dialog_face);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		GridView gridView = (GridView) findViewById(R.id.faceList);
		SimpleAdapter adapter = new SimpleAdapter( getContext(), setData(), R.layout.item_face, new String[] { "img" }, new int[] { R.id.face });

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	private ArrayList<HashMap<String, Integer>> setData() {

		ArrayList<HashMap<String, Integer>> arr = new ArrayList<HashMap<String, Integer>>();

		// Each map holds one image resource under "img", which is the key the adapter binds to the
		// face view.
		for ( int i = 0; i < Face.faces.length; i++ ) {
			HashMap<String, Integer> hm = new HashMap<String, Integer>();
			hm.put("img", Face.faces[i]);
			arr.add(hm);
		}

		return arr;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Message m = new Message();
		m.what = 300;
		// The grid position is used as an index into Face.expressions, so that array must follow
		// the same order as Face.faces.
		m.obj = Face.expressions[position];
		handler.sendMessage(m);

	}

}
