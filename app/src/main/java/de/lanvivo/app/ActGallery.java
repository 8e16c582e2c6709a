/*
 * Shows a full-screen, swipeable image gallery whose pages come from thumbList. The list starts as
 * a single entry built from the img, title and source extras. When the request to the uri extra
 * succeeds, the response's "thumb" list replaces it. Each replacement goes through refreshView,
 * which rebuilds the pager adapter, picks the start page and fills the counter, caption and source
 * labels; setText also updates these labels on every page change. Pages are FrgImage fragments,
 * and getData and getImageFetcher are public for use outside this class. The shared ImageFetcher
 * is paused, flushed and closed with the activity lifecycle, and animateText slides the top and
 * bottom bars out and in.
 */
package de.lanvivo.app;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.imgcache.ImageCache;
import com.google.imgcache.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.Backend;
import net.zalsarix.util.FA;
import net.zalsarix.util.HDevice;
import net.zalsarix.util.Log;
import net.zalsarix.util.TouchImageViewViewPager;

import okhttp3.Call;
import okhttp3.Response;

public class ActGallery extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "ActGallery";

	private TouchImageViewViewPager mPager;

	/**
	 * Records whether the top and bottom bars should show; animateText flips it and
	 * toggleVisibility applies it to the views.
	 */
	private boolean bIsLabelVisible = true;

	private TextView tvTitle;
	private TextView tvTxt;
	private TextView tvSource;

	/**
	 * Page data, one map per image, with keys such as img_uri, img_txt, img_desc, img_source and
	 * img_start. It is null until an image extra or a response arrives, and getDataCount treats
	 * null as zero pages.
	 */
	private ArrayList<HashMap<String, Object>> thumbList;

	private RelativeLayout rlTop;
	private RelativeLayout rlBottom;

	private ImageFetcher mImageFetcher;
	/**
	 * Index of the selected page, updated on each page change.
	 */
	private int current = 0;
	private String uri;
	/**
	 * Start page requested by the offset extra; it stays 0 when the extra is missing or not an
	 * integer.
	 */
	private int offset = 0;
    /**
     * Limits the analytics screen report to one per activity instance, although onResume runs
     * after every pause.
     */
    private boolean analyticsScreenWasSet = false;

    /**
     * Pager adapter whose page count is fixed when it is built, so refreshView creates a new one
     * whenever thumbList changes.
     */
    private class AdpGalleryPager extends FragmentPagerAdapter {
		private final int count;

		public AdpGalleryPager(FragmentManager supportFragmentManager, int count) {
			super(supportFragmentManager);
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			return FrgImage.newInstance(position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.gallery);

		Bundle extras = getIntent().getExtras();
		uri = extras.getString("uri");
		String offsetStr = extras.getString("offset");
		// A malformed offset such as "abc" is only logged, which leaves offset at 0.
		if (offsetStr != null) {
			try {
				offset = Integer.parseInt(offsetStr);
			} catch (Exception e) {
				Log.e(TAG, "offset bad format exception: " + e.getLocalizedMessage());
			}
		}

		Typeface tfReg = Typeface.createFromAsset(getAssets(), "font/NotoSans-Regular.ttf");
		Typeface tfItalic = Typeface.createFromAsset(getAssets(), "font/NotoSans-Italic.ttf");

		tvTitle = findViewById(R.id.title);
		tvTitle.setTypeface(tfReg);
		tvTxt = findViewById(R.id.img_txt);
		tvTxt.setTypeface(tfReg);
		tvSource = findViewById(R.id.img_source);
		tvSource.setTypeface(tfItalic);

		rlTop = findViewById(R.id.rlTop);
		rlBottom = findViewById(R.id.rlBottom);

		ImageView ivBack = findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);

		// use the smaller of the two screen dimensions
		int maxSize;
		if (HDevice.getScreenSize(2) > HDevice.getScreenSize(3))
			maxSize = HDevice.getScreenSize(3);
		else
			maxSize = HDevice.getScreenSize(2);

		// Subtracts 100 and never goes below 300: a smaller dimension of 1080 gives 980, and one
		// of 320 gives 220, which is raised to 300. The result is the target size passed to
		// ImageFetcher.
		maxSize = maxSize - 100;
		maxSize = maxSize < 300 ? 300 : maxSize;

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "imgcache");
		cacheParams.setMemCacheSizePercent(0.25f);

		mImageFetcher = new ImageFetcher(this, maxSize);
		// The fetcher gets its cache through the framework fragment manager, and images appear
		// without a fade.
		mImageFetcher.addImageCache(getFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);

		mPager = findViewById(R.id.viewpager);
		mPager.addOnPageChangeListener(new MyPageChangeListener());

		String img = extras.getString("img");
		String title = extras.getString("title");
		String source = extras.getString("source");

		// A single image from the extras is shown at once; if a uri is also given, the download
		// later replaces this one-entry list.
		if (img != null) {
			thumbList = new ArrayList<>();
			HashMap<String, Object> m = new HashMap<>();
			m.put("img_uri", img);
			m.put("img_txt", title);
			m.put("img_source", source);
			thumbList.add(m);
			refreshView();
		}

		if (uri != null)
			startDownload(uri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		// Re-enables the fetcher's work after onPause told it to exit early.
		mImageFetcher.setExitTasksEarly(false);
        if (!analyticsScreenWasSet) {
            FA.analyticsScreenLast(this);
            analyticsScreenWasSet = true;
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tells pending fetch work to stop early and writes out the cache while the gallery is not
		// in front.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the image cache once the activity is destroyed.
		mImageFetcher.closeCache();
	}

	private void startDownload(final String url) {
		Log.v(TAG, "startDownload " + url);
		// The request URL gets the app's standard query parameters from App.buildUri. In a
		// response, "nap" actions are handled before the "thumb" list. A response without "thumb"
		// keeps the current pages.
		Backend.call(App.buildUri(url), new Backend.BackendCallback() {
			@Override
			public void onResponse(final Call call, Response response, HashMap<String, Object> hResult, final String uriCalled) {
				if (hResult.containsKey("nap")) {
					parseResponseNap((ArrayList<HashMap<String, Object>>) hResult.get("nap"));
				}
				if (hResult.containsKey("thumb")) {
					thumbList = (ArrayList<HashMap<String, Object>>) hResult.get("thumb");
					Log.v(TAG, "thumb response OK");
					refreshView();
				} else {
					Log.e(TAG, "no thumb key!");
				}
			}

			@Override
			public void onFailure(final Call call, final Exception e) {
				// No dialog is shown for an activity that is already finishing.
				if (isFinishing())
					return;
				// The dialog cannot be cancelled, so the user must close the gallery or retry.
				// Retry requests the current uri field, not the url argument.
				AlertDialog ad = new AlertDialog.Builder(ActGallery.this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.error_netnodata)
						.setCancelable(false)
						.setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						})
						.setPositiveButton(R.string.common_retry, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startDownload(uri);
							}
						})
						.create();
				ad.show();
			}

		});
	}

	private void refreshView() {
		Log.v(TAG, "refreshView");
		// The adapter is replaced before the null and empty checks, so a missing or empty list
		// still leaves the pager with zero pages.
		AdpGalleryPager pa = new AdpGalleryPager(getSupportFragmentManager(), getDataCount());
		mPager.setAdapter(pa);
		if (thumbList == null) {
			return;
		}
		if (thumbList.size() == 0) {
			return;
		}
		// The start page is offset if that is a valid index, else 0, and the first entry whose
		// img_start is "1" overrides it. With 5 entries and offset 7, pos is 0; with offset 2 and
		// img_start "1" on entry 4, pos is 4.
		int pos = offset > thumbList.size() - 1 ? 0 : offset;
		int i = 0;
		for (HashMap<String, Object> hm : thumbList) {
			if (hm.containsKey("img_start")) {
				if (hm.get("img_start").equals("1")) {
					pos = i;
					break;
				}
			}
			i++;
		}
		Log.v(TAG, "refreshView, pos: " + pos);
		// The chosen page is selected after the new adapter is attached, and setText is called
		// directly so the labels are filled even when the selection does not change.
		pa.notifyDataSetChanged();
		mPager.setCurrentItem(pos);
		setText(pos);
	}

	/**
	 * Returns the entry for a page, or null before any data exists; a position outside the list
	 * throws from ArrayList.get.
	 */
	public HashMap<String, Object> getData(int position) {
		if (thumbList == null)
			return null;
		return thumbList.get(position);
	}

	private int getDataCount() {
		return thumbList == null ? 0 : thumbList.size();
	}

	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            current = position;
            // Sets the real visibility from bIsLabelVisible, which animateText hides only
            // through fill-after animations.
            toggleVisibility();
            setText(position);
        }

	}

	private void setText(int pos) {
		// The counter is 1-based: position 2 of 10 pages shows "3/10".
		tvTitle.setText(String.valueOf(pos + 1) + "/" + getDataCount());

		HashMap<String, Object> m = getData(pos);

		// Show caption text
		String txt = (String) m.get("img_txt");
		// img_desc is used only when img_txt is absent; an empty img_txt still hides the caption.
		if (txt == null) {
			txt = (String) m.get("img_desc");
		}
		if (txt == null || "".equals(txt)) {
			tvTxt.setVisibility(View.GONE);
		} else {
			tvTxt.setVisibility(View.VISIBLE);
			tvTxt.setText(txt);
		}

		// Show source
		String img_source = (String) m.get("img_source");
		// A missing or empty source hides the label, so the previous page's source is not left on
		// screen.
		if (img_source == null || "".equals(img_source)) {
			tvSource.setVisibility(View.GONE);
		} else {
			tvSource.setVisibility(View.VISIBLE);
			tvSource.setText(img_source);
		}
	}

	/**
	 * Slides both bars out or in, depending on bIsLabelVisible, and flips the flag.
	 */
	public void animateText() {
		// load animation from XML
		Animation slide_out_top = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		Animation slide_in_top = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		Animation slide_out_bottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		Animation slide_in_bottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

		// keep the end state after the animation
		slide_out_top.setFillAfter(true);
		slide_in_top.setFillAfter(true);
		slide_out_bottom.setFillAfter(true);
		slide_in_bottom.setFillAfter(true);

		// Hiding only animates: the bars stay VISIBLE and are held off-screen by fill-after until
		// a page change lets toggleVisibility mark them INVISIBLE.
		if (bIsLabelVisible) {
			bIsLabelVisible = false;
			rlTop.startAnimation(slide_out_top);
			rlBottom.startAnimation(slide_out_bottom);
		} else {
			bIsLabelVisible = true;
			// a page change meanwhile set the bars INVISIBLE
			toggleVisibility();
			rlTop.startAnimation(slide_in_top);
			rlBottom.startAnimation(slide_in_bottom);
		}
	}

	/**
	 * Copies bIsLabelVisible to both bars; INVISIBLE keeps their space in the layout, unlike GONE.
	 */
	private void toggleVisibility() {
		if (bIsLabelVisible) {
			rlTop.setVisibility(View.VISIBLE);
			rlBottom.setVisibility(View.VISIBLE);
		} else {
			rlTop.setVisibility(View.INVISIBLE);
			rlBottom.setVisibility(View.INVISIBLE);
		}
	}

	private void parseLikeNap() {
		Log.v(TAG, "parseLikeNap");
		HashMap<String, Object> h = getData(current);
		if ( h == null)
			return;
		ArrayList<HashMap<String, Object>> aNap = (ArrayList<HashMap<String, Object>>) h.get("like_nap");
		if ( aNap == null)
			return;
		Log.v(TAG, "aNap: " + aNap);
		for ( int i = 0; i < aNap.size(); i++) {
			HashMap<String, Object> hNap = aNap.get(i);
			if ( hNap == null)
				continue;

			String action = (String) hNap.get("action");

			if ( "go".equals(action)) {
				HashMap<String, Object> param = (HashMap<String, Object>) hNap.get("param");
				if ( param == null)
					continue;

				String controller = (String) param.get("controller");
				if ( "gallery".equals(controller)) {
					String u = (String) param.get("uri");
					if ( u != null) {
						uri = u;
						startDownload(uri);
						return;
					}
				}
			}

		}
	}

	/**
	 * Shows one short toast for each "toast" action that has non-empty param text. Other actions,
	 * null entries and missing params are skipped.
	 */
	private void parseResponseNap(ArrayList<HashMap<String, Object>> aNap) {
		Log.v(TAG, "parseResponseNap: " + aNap);
		if ( aNap == null)
			return;
		for ( int i = 0; i < aNap.size(); i++) {
			HashMap<String, Object> hNap = aNap.get(i);
			if ( hNap == null)
				continue;

			String action = (String) hNap.get("action");

			if ( "toast".equals(action)) {
				HashMap<String, Object> param = (HashMap<String, Object>) hNap.get("param");
				if ( param == null)
					continue;

				String text = (String) param.get("text");
				if ( text == null || "".equals(text))
					continue;

				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Hands out the activity's single fetcher, so all pages share one cache and one size limit.
	 */
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	@Override
	public void onClick(View v) {
		// Only the back icon is registered with this listener, and it closes the gallery.
		switch (v.getId()) {
			case R.id.ivBack:
				finish();
				break;
			default:
				break;
		}
	}

}
