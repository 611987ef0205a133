package com.pelredor.neo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelredor.neo.Adapter.CoverImageAdapter;
import com.pelredor.neo.Models.CoverImage;

import java.util.ArrayList;

/**
 * Picks the cover of a dblog among the pictures in it, which come in the parcelable list
 * "cover_images". A tap marks one picture; "use" returns RESULT_OK with the marked one as
 * "cover_image" (no data when none is marked), "no cover" returns RESULT_OK with no data, and
 * Back cancels.
 */
public class SelectCoverImageActivity extends BaseActivity implements CoverImageAdapter.ItemClickListener {

	private ArrayList<CoverImage> cover_images;
	private CoverImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_cover_image);
		showUpButton().setTitle(R.string.page_title_select_cover);

		cover_images = getIntent().getParcelableArrayListExtra("cover_images");
		if (cover_images == null)
			cover_images = new ArrayList<CoverImage>();

		RecyclerView recycler_view = (RecyclerView) findViewById(R.id.list);
		recycler_view.setLayoutManager(new GridLayoutManager(this, 3));
		adapter = new CoverImageAdapter(cover_images, this);
		adapter.setItemClickListener(this);
		recycler_view.setAdapter(adapter);

		findViewById(R.id.btn_use_cover).setOnClickListener(this);
		findViewById(R.id.btn_no_cover).setOnClickListener(this);
	}

	@Override
	public void OnItemClick(CoverImage cover_image) {
		// One cover at most: the tapped picture is marked and every other one unmarked.
		for (CoverImage c : cover_images)
			c.selected = c == cover_image;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_use_cover:
				CoverImage selected = null;
				for (CoverImage c : cover_images)
					if (c.selected)
						selected = c;
				if (selected == null) {
					setResult(RESULT_OK);
				} else {
					Intent data = new Intent();
					data.putExtra("cover_image", selected);
					setResult(RESULT_OK, data);
				}
				finish();
				break;
			case R.id.btn_no_cover:
				setResult(RESULT_OK);
				finish();
				break;
		}
	}
}
