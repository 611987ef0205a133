/*
 * Shows a full-screen pager of images whose identifiers arrive in the "imgs" string-array extra,
 * with an "n/total" counter above it. The adapter's item-change callback keeps p in step with the
 * visible page, and both the save and origin buttons read urls[p] through ImgUrlManager. Save runs
 * ImageLoadTask, which downloads that image into a pelredor folder on external storage and shows a
 * success or failure tip. Origin opens the same address in ImageWebviewActivity and is hidden on
 * mobile data.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelredor.neo.gallery.BasePagerAdapter;
import com.pelredor.neo.gallery.GalleryViewPager;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageGalleryActivity extends BaseSlideBackActivity

implements
		View.OnClickListener
{
	/**
	 * Image identifiers from the launching intent, in page order; also the denominator of the
	 * counter.
	 */
	private String[] urls;
	/**
	 * Index of the page currently shown; starts at 0 and is updated only by the adapter's
	 * item-change callback.
	 */
	private int p = 0;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.p_imagegallery);
		// getExtras() must be non-null here, so the launching intent has to carry the "imgs"
		// extra.
		this.urls = getIntent().getExtras().getStringArray("imgs");
		List<String> items = new ArrayList<String>();
		Collections.addAll( items, this.urls );
		BasePagerAdapter pagerAdapter = new BasePagerAdapter(this, items);
		final TextView now = (TextView) findViewById( R.id.now );
		// Shows the first page's position before any change callback arrives; with three images
		// the text reads "1/3".
		now.setText( "1/" + this.urls.length );
		pagerAdapter.setOnItemChangeListener( new BasePagerAdapter.OnItemChangeListener()
		{
			@Override
			public void onItemChange (int currentPosition)
			{
				ImageGalleryActivity.this.p = currentPosition;
				// Positions are zero-based, so page index 2 of 5 displays "3/5".
				now.setText( ( currentPosition + 1 ) + "/" + ImageGalleryActivity.this.urls.length );
			}
		} );
		GalleryViewPager mViewPager = (GalleryViewPager) findViewById( R.id.viewer );
		mViewPager.setOffscreenPageLimit( 0 );
		mViewPager.setAdapter( pagerAdapter );
		findViewById( R.id.save ).setOnClickListener(this);
		MyApp app = (MyApp)getApplicationContext();
		// On a mobile connection the origin button is hidden and gets no listener; any other
		// network state wires it up.
		if (app.haveNetWork() == MyApp.NET_MOBILE)
		{
			findViewById( R.id.origin ).setVisibility( View.GONE );
		}
		else
		{
			findViewById( R.id.origin ).setOnClickListener(this);
		}
	}

	@Override
	public void onClick (View v)
	{
		if (v.getId() == R.id.save)
		{
			MyApp app = (MyApp)getApplicationContext();
			app.Tip( R.string.tip_saving );
			// The tip appears at once and the task reports the outcome later in onPostExecute; the
			// address comes from getUrl with -1 for the current page.
			new ImageLoadTask().execute( ImgUrlManager.getInstance(this).getUrl(this.urls[this.p], -1) );
		}
		else if (v.getId() == R.id.origin)
		{
			startActivity( new Intent(this, ImageWebviewActivity.class).putExtra("image_url", ImgUrlManager.getInstance(this).getUrl(this.urls[this.p], -1)));
		}
	}
	
	@Override
	public void onResume ()
	{
		super.onResume();
		MobclickAgent.onPageStart("ImageGalleyActivity"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		MobclickAgent.onPageEnd("ImageGalleyActivity");
		MobclickAgent.onPause(this);
	}
	/**
	 * 开启多线程的方式，将外部服务器的图片资源转在本地保存
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground (String... params)
		{
			// Exactly one address is expected; execute is always called with a single argument.
			String url = params[0];
			Boolean b;
			InputStream is = null;
			OutputStream os = null;
			try
			{
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				is = conn.getInputStream();
				// The substring keeps the leading slash, so ".../a/b.jpg" gives "/b.jpg" and the
				// file becomes "<external>/pelredor/b.jpg"; a name already on disk is overwritten.
				String name = url.substring( url.lastIndexOf( "/" ) );
				String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				File file = new File(SDPath + "/pelredor");
				// mkdir creates only the last level, which is enough because the external storage
				// root already exists.
				if (!file.exists())
				{
					file.mkdir();
				}
				os = new FileOutputStream(file.getPath() + name);
				byte[] buffer = new byte[8192];
				int bytesRead;
				// Copies in 8 KB chunks until read returns -1 at end of stream; only the bytesRead
				// count is written, so a short last chunk is not padded.
				while ((bytesRead = is.read( buffer, 0, buffer.length )) != -1)
				{
					os.write( buffer, 0, bytesRead );
				}
				
				os.close();
				is.close();
				b = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure (bad address, network, storage) is reported as false instead of
				// crashing the background thread.
				b = false;
			}
			finally
			{
				Util.closeQuietly(os);
				Util.closeQuietly(is);
			}
			return b;
		}

		@Override
		protected void onPostExecute (Boolean b)
		{
			MyApp app = (MyApp) getApplicationContext();
			// Picks the success or failure tip from the Boolean returned by doInBackground.
			if (app != null)
			{
				app.Tip(b ? R.string.tip_save_success : R.string.tip_save_failed);
			}
		}
	}

}
