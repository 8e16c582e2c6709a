/*
 * Drives a three-page tutorial overlay. The adapter inflates one image page per drawable and acts
 * as its own ViewPager page listener, keeping a row of indicator dots and the next/finish buttons
 * in step with the selected page. It also handles both buttons. The constructor wires everything
 * to the given overlay view, and finish fades the whole overlay out and hides it.
 */
package de.lanvivo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.zalsarix.util.Log;

public class AdpTutorial extends PagerAdapter implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private static final String TAG = "AdpTutorial";
	private Context ctx;
	/**
	 * One drawable resource per page; its length sets both the page count and the number of dots.
	 */
	private int[] images;
	private LayoutInflater inflater;
	private final ViewPager pager;
	private final LinearLayout pagerIndicator;
	private final View btnNext;
	private final View btnFinish;
	private final View layout;
	private ImageView[] dots;
	private int dotsCount;

	public AdpTutorial(Context ctx, View vTutorial) {
		Log.v(TAG, "construct");
		this.ctx = ctx;
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = vTutorial;
		// images must be filled before setAdapter, which asks getCount for the length.
		images = new int[] {
				R.drawable.tutorial_startbildschirm_spieltag,
				R.drawable.tutorial_menu,
				R.drawable.tutorial_pivotnavigation
		};

		dotsCount = images.length;
		dots = new ImageView[dotsCount];

		pager = vTutorial.findViewById(R.id.vpTutorial);
		pager.setAdapter(this);
		pager.setCurrentItem(0);
		pager.addOnPageChangeListener(this);
		btnNext = vTutorial.findViewById(R.id.btn_next);
		btnFinish = vTutorial.findViewById(R.id.btn_finish);
		pagerIndicator = vTutorial.findViewById(R.id.viewPagerCountDots);
		btnNext.setOnClickListener(this);
		btnFinish.setOnClickListener(this);

		// Builds the dots once pagerIndicator is found, and marks dot 0 selected to match the
		// setCurrentItem(0) above.
		setUiPageViewController();
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is inflated without attaching so that addView adds it exactly once. The
		// returned view is the key that isViewFromObject compares by identity.
		View itemView = inflater.inflate(R.layout.tutorial_item, container, false);
		ImageView iv = itemView.findViewById(R.id.ivImg);
		// An exception while setting the drawable is swallowed, so the page is still added, just
		// without its image.
		try {
			iv.setImageResource(images[position]);
		} catch (Exception ignored) {
		}
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_next:
				// Moves one page forward; onPageSelected hides this button on the last page.
				pager.setCurrentItem(pager.getCurrentItem() < dotsCount ? pager.getCurrentItem() + 1 : 0);
				break;

			case R.id.btn_finish:
				// Fades the overlay to transparent over 500 ms. Then it stops listening to page
				// changes and sets the overlay GONE, so it no longer covers the screen below or
				// takes its touches.
				layout.animate()
						.setDuration(500)
						.alpha(0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								pager.removeOnPageChangeListener(AdpTutorial.this);
								layout.setVisibility(View.GONE);
							}
						});
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		Log.v(TAG, "onPageSelected: " + position);

		// Resets every dot before marking the selected one, so exactly one dot shows as selected.
		for (int i = 0; i < dotsCount; i++) {
			dots[i].setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.dot_nonselected));
		}
		dots[position].setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.dot_selected));

		// On the last page (position 2 of 3), Finish replaces Next; every other page shows Next.
		if (position + 1 == dotsCount) {
			btnNext.setVisibility(View.GONE);
			btnFinish.setVisibility(View.VISIBLE);
		} else {
			btnNext.setVisibility(View.VISIBLE);
			btnFinish.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	private void setUiPageViewController() {
		for (int i = 0; i < dotsCount; i++) {
			dots[i] = new ImageView(ctx);
			dots[i].setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.dot_nonselected));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels, 5 on each side.
			params.setMargins(5, 0, 5, 0);
			pagerIndicator.addView(dots[i], params);
		}

		dots[0].setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.dot_selected));
	}
}
