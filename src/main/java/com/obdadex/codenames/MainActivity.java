/*
 * Single activity that hosts the app's screens. On creation it makes the window full screen and
 * keeps it awake, derives button, font and margin sizes from the display, and loads saved settings
 * into GlobalData. It then applies the chosen language and adds StartFragment to the fragment
 * container. An interstitial ad starts loading once ad initialization completes and is kept in
 * mInterstitialAd until shown. Pressing back twice within two seconds ends the process after a
 * short delay.
 */
package com.obdadex.codenames;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	Dialog dialog;
	Context context;
	Resources resources;
	/**
	 * This is the time in milliseconds of the last back press; because it starts at 0, the first
	 * press always just shows the hint.
	 */
	private long lastPressed;
	/**
	 * The field is null until an interstitial loads, after a load fails and once the ad has been
	 * shown, so any code that shows it has to handle null.
	 */
	InterstitialAd mInterstitialAd;

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screens hold live connections that cannot be saved, so none is restored: a recreated
		// activity starts again from the start screen added below.
		super.onCreate(null);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		// The completion callback starts the interstitial load, so loading begins only after the
		// ads SDK has initialized.
		MobileAds.initialize(this, initializationStatus -> createAdRequest());
		AdView mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.LARGE_BANNER);
		String adMobId = this.getString(R.string.bannerad);
		mAdView.setAdUnitId(adMobId);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Always treat the longer side as the width (landscape layout)
		if (dm.heightPixels > dm.widthPixels) {
			GlobalData.height = dm.widthPixels;
			GlobalData.width = dm.heightPixels;
		} else {
			GlobalData.height = dm.heightPixels;
			GlobalData.width = dm.widthPixels;
		}
		// Button height is 70% of the shorter side split five ways; for example, 1080 gives 151.2,
		// which is floored to 151.
		double buttonHeight = GlobalData.height * 0.7 / 5;
		GlobalData.button_height = (int) Math.floor(buttonHeight);
		// Each of five buttons gets a fifth of the width minus a fiftieth; for example, 2400 wide
		// gives 480-48 = 432.
		double buttonWidth = GlobalData.width / 5.0 - GlobalData.width / 50.0;
		GlobalData.button_width = (int) Math.floor(buttonWidth);
		// Font size is a sixteenth of the button width, floored, so 432 gives 27.
		GlobalData.font_size  = (float) Math.floor(((double) GlobalData.button_width) / 16);
		// The margin centres a row of five buttons with four 7 dp gaps. At density 2.75 a gap is
		// 19.25, rounded to 19, so 432-pixel buttons on a 2400 width make a 2236-wide row and a
		// margin of (2400-2236)/2 = 82.
		float dp_7 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
		int dp_7_rounded = Math.round(dp_7);
		int totalWidth = 5 * GlobalData.button_width + 4 * dp_7_rounded;
		GlobalData.menu_margin = Math.round((GlobalData.width - totalWidth) / 2.0F);
		// Settings must load before the locale is applied and before StartFragment is added, so
		// the first screen sees them.
		GlobalData.USER_NAME = GlobalData.loadStringData(this, GlobalData.USER_NAME_PLACE);
		GlobalData.SELECTED_LANGUAGE_CODE = GlobalData.loadStringData(this, GlobalData.LANGUAGE_CODE_PLACE);
		GlobalData.DOUBLE_CLICK = GlobalData.loadBooleanData(this, GlobalData.DOUBLE_CLICK_PLACE, GlobalData.DOUBLE_CLICK);
		GlobalData.HIDE_CARDS_CAPTAINS = GlobalData.loadBooleanData(this, GlobalData.HIDE_CARDS_CAPTAINS_PLACE, GlobalData.HIDE_CARDS_CAPTAINS);
		GlobalData.HIDE_CARDS_GUESSERS = GlobalData.loadBooleanData(this, GlobalData.HIDE_CARDS_GUESSERS_PLACE, GlobalData.HIDE_CARDS_GUESSERS);
		GlobalData.SELECTED_BACKGROUND = GlobalData.loadIntData(this, GlobalData.BACKGROUND_PLACE, 0);
		GlobalData.SELECTED_SERVER = GlobalData.loadIntData(this, GlobalData.SERVER_PLACE, 0);
		GlobalData.ADDITIONAL_INFO = GlobalData.loadBooleanData(this, GlobalData.INFO_PLACE, GlobalData.ADDITIONAL_INFO);
		// With no saved language, the device language is used if languageCodes contains it, and
		// English otherwise: a German device gives de and an Italian one gives en. The choice is
		// saved, so later launches skip this.
		if (GlobalData.SELECTED_LANGUAGE_CODE.equals("")) {
			String defaultLanguageCode = Locale.getDefault().getLanguage();
			boolean match = false;
			for (int i = 0; i < GlobalData.languageCodes.length; i++) {
				if (defaultLanguageCode.equals(GlobalData.languageCodes[i])) {
					match = true;
					break;
				}
			}
			if (match) {
				GlobalData.SELECTED_LANGUAGE_CODE = defaultLanguageCode;
				GlobalData.saveData(this, GlobalData.LANGUAGE_CODE_PLACE, defaultLanguageCode);
			} else {
				GlobalData.SELECTED_LANGUAGE_CODE = "en";
				GlobalData.saveData(this, GlobalData.LANGUAGE_CODE_PLACE, "en");
			}
		}
		// This runs before the fragment is added so that the fragment's strings resolve in the
		// chosen language.
		setAppLocale(GlobalData.SELECTED_LANGUAGE_CODE);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		StartFragment startFragment = new StartFragment();
		transaction.add(R.id.fragment_container, startFragment);
		transaction.commit();
	}

	void createAdRequest() {
		AdRequest adRequest = new AdRequest.Builder().build();
		createInterstitialAd(adRequest);
	}

	void createInterstitialAd(AdRequest adRequest) {
		String adMobId = getString(R.string.interstitialad);
		InterstitialAd.load(this, adMobId, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				// The mInterstitialAd reference will be null until
				// an ad is loaded.
				mInterstitialAd = interstitialAd;
				// Set the fullscreen callback
				mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
						// Called when fullscreen content failed to show.
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Called when fullscreen content is shown.
						// Make sure to set your reference to null so you don't
						// show it a second time.
						mInterstitialAd = null;
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						// Called when fullscreen content is dismissed.
					}
				});
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				mInterstitialAd = null;
			}
		});
	}

	/**
	 * Replaces the locale in the Resources configuration so that later getString calls and
	 * inflated layouts use that language. API 17 and later use setLocale, while older versions set
	 * the locale field.
	 */
	void setAppLocale(String langCode) {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			conf.setLocale(new Locale(langCode));
		} else {
			conf.locale = new Locale(langCode);
		}
		res.updateConfiguration(conf, dm);
	}

	/**
	 * super.onBackPressed is never called, so back never pops fragments or closes the activity the
	 * default way.
	 */
	public void onBackPressed() {
		// A second press within 2000 ms exits: presses at 0 and 1500 ms exit, while at 0 and 2500
		// ms the second press only shows the hint again.
		if (System.currentTimeMillis() - lastPressed < 2000) {
			Timer buttonTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					finish();
					System.exit(0);
				}
			};
			// finish and System.exit run on the Timer's thread 800 ms later and end the whole
			// process, not just this activity.
			buttonTimer.schedule(task, 800);
		} else {
			DuplicateCode.showToast(getString(R.string.mainClickAgain), this);
		}
		lastPressed = System.currentTimeMillis();
	}

	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
