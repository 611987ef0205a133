/*
 * Attaches a drop-down of earlier entries to an AutoCompleteTextView and keeps that history in
 * App's string-array storage under a given key. addAutoCompleteListener must run first, because it
 * stores the view, id and key that updateHistory and onFocusChange use. The adapter is built once
 * from the history at setup, so entries added later by updateHistory are not added to the adapter
 * already set.
 */
package com.pelredor.neo.Utils;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.pelredor.neo.App;

import java.util.ArrayList;

public class AutoCompleteTextViewListener implements View.OnFocusChangeListener {
private AutoCompleteTextView actv;
private int textview_id;
private int input_history;
	/**
	 * 初始化自动完成文字输入框
	 * @param context
	 * 			Context
	 * @param actv
	 * 			AutoCompleteTextView
	 * @param textview_id xml中自动完成输入框的ID
	 * 			如R.id.userEmail
	 * @param input_history 历史输入的saved int key
	 */
	public void addAutoCompleteListener(Context context, AutoCompleteTextView actv,
			int textview_id, int input_history) {
		// 初始化类成员
		this.actv = actv;
		this.textview_id = textview_id;
		this.input_history = input_history;
		
		// With a null view or a zero id nothing is attached, but the fields are still stored, so
		// updateHistory keeps working on the key.
		if (this.actv != null && this.textview_id != 0) {
			
			this.actv.setOnFocusChangeListener(this);
			App app = (App) context.getApplicationContext();
			ArrayList<String> history = app.getStrArr(input_history);
			if (history != null) {
				// Copies the stored history into an array, keeping its order, because this adapter
				// constructor takes an array.
				String[] h_emails = new String[history.size()];
				int email_count = 0;
				for (String e : history) {
					h_emails[email_count] = e;
					email_count++;
				}
				ArrayAdapter<String> email_adapter = new ArrayAdapter<String>(
						context,
						android.R.layout.simple_dropdown_item_1line, h_emails);
				this.actv.setAdapter(email_adapter);
			}
		}
	}
	
	/**
	 * 更新自动完成记录
	 * @param context
	 * @param add_text
	 * 			录入的话
	 */
	public void updateHistory(Context context, String add_text) {
		App app = (App) context.getApplicationContext();
		ArrayList<String> history_strs = app.getStrArr(this.input_history);
		// Matching is exact and case-sensitive, so "abc" and "ABC" are both stored, while a second
		// "abc" is skipped.
		if (history_strs != null) {
		// 如果输入框内容已在历史记录中，则不用执行增加记录操作了
			if (history_strs.contains(add_text))
				return;
		} else
			history_strs = new ArrayList<String>();
		/**
		 * 这里当记录为空时就意味着新加入的是第一条记录
		 */
		history_strs.add(add_text);
		app.setStrArr(this.input_history, history_strs);
	}

	@Override
	public void onFocusChange(View view, boolean has_focus) {
		// The trim means text of only spaces does not open the list, and the id check ignores
		// other views that share this listener.
		if (has_focus && view.getId() == textview_id && actv.getText().toString().trim().length() > 0)
			actv.showDropDown();
	}

}
