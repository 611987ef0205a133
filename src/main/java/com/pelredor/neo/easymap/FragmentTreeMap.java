/*
 * Builds a TreeView and limits its visible depth to the deepest named level of the JSON tree
 * stored in the app settings under key_transfer_map. It also handles the view's node taps and
 * bitmap saving. Taps open a node's address in a viewer activity, or first show a chooser when the
 * address text holds several whitespace-separated entries. A LoadingDialog covers a save, and the
 * saved file is then opened as an image.
 */
package com.pelredor.neo.easymap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.dialog.LoadingDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTreeMap extends Fragment implements TreeView.OnNodeClick,
		TreeView.OnSavingBitmap {

	TreeView trv;
	public static final String TAG = "FragmentTreeMap";
	int maxLevel = -1;
	String tid = "";
	private LoadingDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// tid stays "" when there are no arguments, but becomes null if the Bundle has no "tid"
		// entry.
		Bundle b = getArguments();
		if (null != b) {
			tid = b.getString("tid");
		}
		MyApp app = (MyApp) getActivity().getApplicationContext();
		// A JSONException from bad stored text or a missing "child" array is only printed, leaving
		// maxLevel at the deepest level seen before it, or -1.
		try {
			JSONObject j = new JSONObject(app.getStr(R.string.key_transfer_map));
			setMaxLevel(j, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		trv = new TreeView(getActivity());
		trv.setOnNodeClickListener(this);
		trv.setOnSavingBitmap(this);
		// The depth is applied before the tid is set; the second argument is passed as false.
		trv.setVisibleLevel(maxLevel, false);
		trv.setTid(tid);
		return trv;
	}

	/**
	 * Recursive count of depth: a node whose "name" is absent or null stops the walk along that
	 * branch. With the root at 0, a chain root, child, grandchild yields 2.
	 */
	private void setMaxLevel(JSONObject json, int level) throws JSONException {
		if (!json.isNull("name")) {
			maxLevel = Math.max(maxLevel, level);
			json.getString("name");
			JSONArray jarr = json.getJSONArray("child");
			int len = jarr.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonnew = jarr.getJSONObject(i);
				setMaxLevel(jsonnew, level + 1);
			}
		}
	}

	public TreeView getTView() {
		return trv;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	@Override
	public void onSaveStart() {
		Toast.makeText(getActivity(), "保存中····", Toast.LENGTH_LONG).show();
		if (null == loadingDialog) {
			loadingDialog = new LoadingDialog(getActivity());
		}
		loadingDialog.show();
	}

	@Override
	public void onSaveEnd(File bmFile) {
		// The dialog exists only if onSaveStart ran first, hence the null check.
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
		Toast.makeText(getActivity(), "图片已经保存到" + bmFile.getAbsolutePath(), Toast.LENGTH_LONG)
				.show();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(bmFile), "image/*");
		startActivity(intent);
	}

	@Override
	public void onSaveFailed() {
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
		Toast.makeText(getActivity(), "内存不足，保存失败", Toast.LENGTH_LONG).show();
	}

	@Override
	public void callBack(String word, final int id, String url) {
		// Nothing happens for an empty url; a single token opens the unsplit url, while several
		// tokens fill a list dialog that opens the chosen one.
		if (!url.equals("")) {
			final String[] group = url.split("\\s+");
			if (group.length == 1) {
				openWebPage(url);
			} else if (group.length > 1) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.tip_select_url)
						.setItems(group, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								openWebPage(group[which]);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.btn_cancel, null).show();
			}
		}

	}

	private void openWebPage(String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);

	}

}
