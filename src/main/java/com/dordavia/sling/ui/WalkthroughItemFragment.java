/*
 * Shows one walkthrough page, taking its text, image, offer line and action from the fragment
 * arguments. onCreateView reads the arguments, then bindViews fills the views and tags both the
 * button and the page background with the action tag. onClick reads that tag back and routes the
 * click through handleActionClick. On the SFS page, a circular reveal plays over the image area
 * until the end of its closing animation saves a seen flag.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public class WalkthroughItemFragment extends Fragment implements View.OnClickListener {

	/* UI */
	private View rootView;
	private RelativeLayout parentLayout;
	private TextView messageText;
	private TextView offerTextView;
	private Button actionButton;
	private ImageView welcomeImage;
	private View revealView;

	/* Operational Data */
	private int imageResId;
	/**
	 * These defaults remain when the fragment has no arguments.
	 */
	private String descriptionText = "";
	private String buttonText = "";
	private String mediaUrl = "";
	private String actionTag = "";
	private String offerText = "";

	//============================================
	// UTILITIES
	//============================================

	/**
	 * Prepare View Animator
	 */
	private Animator createRevealAnimator(View target, int xPosition, int yPosition, float startRadius, float endRadius, Interpolator animatorInterpolator, long animationDuration, long startDelay) {
		Animator animator = ViewAnimationUtils.createCircularReveal(target, xPosition, yPosition, startRadius, endRadius);
		animator.setInterpolator(animatorInterpolator);
		animator.setDuration(animationDuration);
		animator.setStartDelay(startDelay);
		return animator;
	}

	/**
	 * Bind views and initialize operational data
	 */
	private void bindViews() {
		/* Bind Views */
		welcomeImage = (ImageView) rootView.findViewById(R.id.ivWelcomeImage);
		parentLayout = (RelativeLayout) rootView.findViewById(R.id.rlParent);
		messageText = (TextView) rootView.findViewById(R.id.tvMessage);
		actionButton = (Button) rootView.findViewById(R.id.btnWalkthroughAction);

		/* Setup Actions */
		actionButton.setOnClickListener(this);
		parentLayout.setOnClickListener(this);
		// The tag is the only link from a clicked view back to its action; onClick and
		// handleActionClick read it with getTag.
		actionButton.setTag(actionTag);
		parentLayout.setTag(actionTag);

		/* Initialize Data */
		messageText.setText(StringUtils.isEmpty(descriptionText) ? "" : descriptionText);
		actionButton.setText(StringUtils.isEmpty(buttonText) ? "" : buttonText);
		offerTextView = (TextView) rootView.findViewById(R.id.tvPaymentMethodOfferText);
		revealView = rootView.findViewById(R.id.vDummy);

		// The offer line appears only on a PAYMENT page with non-blank offer text, and the tag
		// match ignores case.
		if (StringUtils.isNotBlank(offerText) && actionTag.equalsIgnoreCase("PAYMENT")) {
			offerTextView.setVisibility(View.VISIBLE);
			offerTextView.setText(offerText);
		} else {
			offerTextView.setVisibility(View.GONE);
		}

		// The resource image is set only when no media URL was given; with a media URL this method
		// leaves the image view as it is.
		if (StringUtils.isEmpty(mediaUrl)) {
			welcomeImage.setImageResource(imageResId);
		}
	}

	//============================================
	// LIFECYCLE
	//============================================
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		/* Setup Root View */
		rootView = inflater.inflate(R.layout.frg_secondwalkthroughitem, null);

		/* Check Received Arguments */
		Bundle arguments = getArguments();
		if (arguments != null) {
			/* Extract Arguments */
			descriptionText = arguments.getString("EXTRA_KEY_DESC_TEXT", "");
			buttonText = arguments.getString("EXTRA_KEY_BTN_TEXT", "");
			mediaUrl = arguments.getString("EXTRA_KEY_MEDIA_URL", "");
			// Stores -1 when no resource id was passed.
			imageResId = arguments.getInt("EXTRA_KEY_RESOURCE_ID", -1);
			arguments.getInt("EXTRA_KEY_SCREEN_POS", -1);
			actionTag = arguments.getString("EXTRA_KEY_ACTION_TAG");
			offerText = arguments.getString("EXTRA_KEY_OFFER_TEXT", "");

		}

		/* Bind Views and Initialize UI */
		bindViews();

		/* Return Created View */
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The reveal plays only on the SFS page, and only while the seen flag is unset. The flag
		// is written when the closing animation ends, so a reveal cut short before then plays
		// again next time.
		if (!SettingsManager.getInstance()
				.getBoolean("HAS_SEEN_WALKTHROUGH_ANIMATION", false) && actionTag.equalsIgnoreCase("SFS")) {
			startRevealAnimation();
		}
	}

	/**
	 * Handle Action Button Click
	 */
	public void handleActionClick(View v) {
		// HSW and SFS share one action and are compared ignoring case. Subscription catalogues
		// pass 208 with 8 to EventLogger.notifyEvent, and other catalogues launch the onboarding
		// bot.
		if (v.getTag()
				.toString()
				.equalsIgnoreCase("HSW") || v.getTag()
				.toString()
				.equalsIgnoreCase("SFS")) {
			AnalyticsHelper.getInstance()
					.sendEvent(new AnalyticsEvent.Builder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_how_sling_works_btn_clicked)).build());
			if (SubscriptionController.getInstance()
					.isSubscriptionCatalogue()) {
				EventLogger.notifyEvent(8, 208, null);
			} else {
				BotController.getInstance();
				BotController.launchOnboardingBot(UtterApp.appContext);
			}
		} else if (v.getTag()
				.toString()
				.equalsIgnoreCase("PROMO_CODE")) {

			AnalyticsHelper.getInstance()
					.sendEvent(new AnalyticsEvent.Builder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_unlock_course_btn_clicked)).build());
			Intent intent = new Intent(UtterApp.appContext, ScrPromoCode.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} else if (v.getTag()
				.equals("OJS")) {
			// Unlike the other tags, OJS must match exactly, case included.
			EventLogger.notifyEvent(8, 309, null);
		}
	}

	//============================================
	// ANIMATIONS
	//============================================
	/**
	 * Animate to reveal
	 */
	public void startRevealAnimation() {
		// Posted to the reveal view so that the positions and sizes below are read after layout,
		// not while they may still be zero.
		revealView.post(new Runnable() {
			@Override
			public void run() {
				/* Calculate Centre */
				int cx = (welcomeImage.getLeft() + welcomeImage.getRight()) / 2;
				// Centres the circle on the midpoint of the image's bounds. The final radius is
				// the distance from that centre to the farthest corner of the reveal view: for a
				// 1080 by 1920 view centred at 540, 600 it is hypot(540, 1320), about 1426.
				int cy = (welcomeImage.getTop() + welcomeImage.getBottom()) / 2;

				/* Calculate Final Radius */
				float finalRadius = (float) Math.hypot(Math.max(cx, revealView.getWidth() - cx), Math.max(cy, revealView.getHeight() - cy));

				/* Reveal Animator Not Attached */
				if (!ViewCompat.isAttachedToWindow(revealView)) {
					// createCircularReveal throws on a detached view, so the reveal is skipped if
					// the view left the window before this ran.
					return;
				}

				/* Start Reveal Animator */
				Animator animator = createRevealAnimator(revealView, cx, cy, 0.0f, finalRadius, new LinearInterpolator(), 500L, 300L);
				// The opening circle grows from zero after its 300 ms delay and finishes at 800
				// ms; the start listener applies the background drawable.
				animator.start();

				/* Show Background Once Started */
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						revealView.setBackgroundResource(R.drawable.reveal_anim_bg);
					}
				});

				/* Prepare Hide Animation */
				Animator closeView = createRevealAnimator(revealView, cx, cy, finalRadius, 0.0f, new LinearInterpolator(), 500L, 1400L);
				// Started together with the opening animator, this one waits 1400 ms and shrinks
				// until 1900 ms, so the circle stays at full size for about 600 ms.
				closeView.start();
				closeView.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// Only after the view is hidden is the seen flag saved.
						revealView.setVisibility(View.GONE);
						/* Save Animation Indicator */
						SettingsManager.getInstance()
								.putBoolean("HAS_SEEN_WALKTHROUGH_ANIMATION", true);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The empty case falls through, so the action button and the page background run the
			// same code.
			case R.id.btnWalkthroughAction: {
			}

			case R.id.rlParent: {
				// For a subscription catalogue and a user who has not paid, a PAYMENT tag first
				// opens ScrMyPlan and then still goes through handleActionClick; every other case
				// goes straight to handleActionClick.
				if (SubscriptionController.getInstance()
						.isSubscriptionCatalogue() && !SubscriptionController.getInstance()
						.isPaidUser()) {
					if (v.getTag()
							.toString()
							.equalsIgnoreCase("PAYMENT")) {
						AnalyticsHelper.getInstance()
								.sendEvent(new AnalyticsEvent.Builder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_unlock_catalogue_clicked)).build());
						ScrMyPlan.launch(getActivity(), getString(R.string.anl_payment_options_from_walkthrough), 2);
					}
					handleActionClick(v);
				} else {
					handleActionClick(v);
				}
				break;
			}
		}
	}
}
