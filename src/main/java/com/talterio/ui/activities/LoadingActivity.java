package com.talterio.ui.activities;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.category.CategoryLoader;
import com.talterio.helpers.AnimationHelper;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.common.log.TimeLogger;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;

import java.util.List;

public class LoadingActivity extends AppCompatActivity implements AdListener {
    /**
     * Texts for the loading-message cycle, read in onCreate and walked by messageAnimationListener
     * through messageIndex.
     */
    private String[] loadingMessages;

    /**
     * Guards onResume so the launcher-app loader starts only once for this activity instance,
     * although onResume runs again after every pause.
     */
    private boolean loadingStarted;
    /**
     * Set when the last loading message has slid out; this is one half of the condition for
     * leaving this screen.
     */
    private boolean introDone;
    /**
     * Set on the UI thread once CategoryLoader reports completion; this is the other half of the
     * exit condition.
     */
    private boolean installFinished;
    /**
     * Tells messageAnimationListener whether the animation that just ended was a slide-in (true)
     * or a slide-out (false).
     */
    private boolean messageShowing;
    /**
     * Starts at 0 and goes up after each slide-out. The first slide-in shows the text the view
     * already holds, so entries 1 to length-1 of loadingMessages come after it.
     */
    private int messageIndex;

    private LinearLayout firstScreen;
    private RelativeLayout secondScreen;

    private TextView initTitle;
    /**
     * Bound to the same view id as secondTermsText, so the intro chain and fadeOutIntro both act
     * on this one view.
     */
    private TextView termsText;
    private TextView loadingMessage;
    /**
     * Slid out by animateSplashOut just before navigation.
     */
    private ImageView splashImage;
    /**
     * Same view id as goButton: the button revealed at the end of the intro is the one
     * fadeOutIntro fades away.
     */
    private Button initGoButton;
    private ImageView houseImage;

    /*variables in Intro animation*/
    private TextView welcomeText;
    private TextView secondTermsText;
    private TextView secondMainText;
    private ImageView backBackground;
    private ImageView frontBackground;
    private ImageView newImage;
    private Button goButton;
    private RelativeLayout firstStageLayout;
    /**
     * Replaced by a fresh instance on each loadInterstitialAd call, so the timer always polls the
     * latest request.
     */
    private InterstitialAd interstitialAd;
    /**
     * Called at the start of onCreate and again right after an ad is shown, so a new ad request is
     * pending. Readiness is checked by polling isAdLoaded, not through callbacks.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        interstitialAd.setAdListener(null);
        interstitialAd.loadAd();
    }

    /**
     * Left empty, like onAdLoaded and onAdClicked below: nothing on this screen reacts to ad
     * events.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Set once the interstitial has been shown. It stops further showing in onTick and suppresses
     * the StartApp fallback in onFinish.
     */
    boolean facebookAdShown = false;

    /**
     * Created only on the onboarding path of onCreate, so it stays null when the activity goes
     * straight to the home screen; onDestroy checks for that.
     */
    CountDownTimer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad request and StartApp initialisation run on both paths, before deciding whether
        // onboarding is needed.
        loadInterstitialAd();
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        Logger.debug(" ====== onCreate ====== ");
        // Onboarding is skipped only when both conditions hold. If either is missing, for example
        // on a fresh install or after the preference is cleared, the whole onboarding runs again.
        if (((MyApplication) getApplicationContext()).getData() != null
                && PreferenceUtils.getBooleanResource(R.string.key_install_finished, false)) {
            Logger.debug("getApps != null, GOTO MainActivity ");
            // startMainActivity calls finish inside onCreate on this path, so the platform skips
            // onStart and onResume and startLoadingApps does not run.
            startMainActivity();
        } else {
            Logger.debug("getApps == null, Install");

            new ScreenParams(this);
            TimeLogger.start();
            // Window flags are applied before setContentView. Views are bound before
            // startIntroAnimation, which reads the bound fields.
            setFullscreen();
            setImmersiveMode();
            setContentView(R.layout.activity_loading);
            // Must be loaded before the message loop starts, since messageAnimationListener
            // indexes into it.
            loadingMessages = getResources().getStringArray(R.array.loading_msgs);
            // Runs after setContentView because it looks up main_layout.
            loadBackground();
            bindFirstScreenViews();
            bindIntroViews();
            startIntroAnimation();

            // Shows the Facebook interstitial once it is loaded, otherwise falls back to StartApp
            timer = new CountDownTimer(5000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if(!facebookAdShown){
                        if(interstitialAd.isAdLoaded()){
                            interstitialAd.show();
                            // A new request replaces the shown one; facebookAdShown keeps this
                            // timer from showing a second ad.
                            loadInterstitialAd();
                            facebookAdShown = true;
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if(!facebookAdShown) {
                        // Runs only if onDestroy has not cancelled the timer first.
                        StartAppAd.showAd(LoadingActivity.this);
                    }
                }
            };
            timer.start();
        }
    }
    @Override
    protected void onDestroy() {
        // The ad timer must not outlive this screen.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // tag is an instance field set when the object is built, so it already has its value here
        // even though it is declared further down.
        Crashlytics.setString(tag, "onResume");

        if (!loadingStarted) {
            loadingStarted = true;
            startLoadingApps();
        }
    }

    private void setFullscreen() {
        // Below API 16 the window flag is used; from API 16 on, the decor view's system UI flag
        // does the same job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * API 16 to 18 hide the navigation and status bars. API 19 and up add sticky immersive mode,
     * so a swipe brings the bars back only for a moment. API 15 and lower keep what setFullscreen
     * set.
     */
    private void setImmersiveMode(){
        int newUiOptions;
        View decorView = getWindow().getDecorView();
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            newUiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            return;
        }

        // setSystemUiVisibility replaces the whole flag set, so each branch repeats
        // SYSTEM_UI_FLAG_FULLSCREEN to keep what setFullscreen applied.
        decorView.setSystemUiVisibility(newUiOptions);
    }

    private void loadBackground() {
        // View.setBackground exists only from API 16, hence the split by version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of each dimension, which is a sixty-fourth of the pixels: a
            // 1600 x 2400 image becomes 200 x 300.
            options.inSampleSize = 8;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.main_bg2, options);
            // decodeResource returns null when decoding fails; the background then stays as the
            // layout set it.
            if (bitmap != null && !bitmap.isRecycled()) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                findViewById(R.id.main_layout).setBackground(drawable);
            }
        } else {
            // Older versions load the drawable at full size.
            findViewById(R.id.main_layout).setBackgroundResource(R.drawable.main_bg2);
        }
    }
    private void bindFirstScreenViews() {
        firstScreen = (LinearLayout) findViewById(R.id.first_screen);
        secondScreen = (RelativeLayout) findViewById(R.id.second_screen);

        houseImage = (ImageView) findViewById(R.id.initHouse);
        initTitle = (TextView) findViewById(R.id.initTitle);
        setupTermsText();
        initGoButton = (Button) findViewById(R.id.initBtnGo);

        loadingMessage = (TextView) findViewById(R.id.loading_msg);
        // Starts fully transparent, before the loading-message cycle begins.
        loadingMessage.setAlpha(0f);
        splashImage = (ImageView) findViewById(R.id.img);
    }

    private void setupTermsText() {
        termsText = (TextView) findViewById(R.id.init_terms_text);
        // The link hosts, terms and privacy, are the two keys WebViewActivity matches when it is
        // opened from a URI.
        termsText.setText(Html.fromHtml("By continuing you accept our <a href=\"com.talterio://terms\">terms</a>  and <a href=\"com.talterio://privacy\">privacy policy</a> "));
        // LinkMovementMethod makes the anchors respond to taps; without it the links would show
        // but do nothing.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setLinksClickable(true);
    }

    /**
     * Each stage starts from the previous stage's onAnimationEnd, so they play strictly in order.
     * welcomeText slides in, then backBackground, then frontBackground scales 0.85 to 1, newImage
     * scales 1.35 to 1, secondTermsText fades in, and last goButton fades in and gets its click
     * handler. The button therefore does nothing until the whole chain has run.
     */
    private void startIntroAnimation() {
        AnimationHelper.translateIn(welcomeText, 0, 800, 0, 50, new
                Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        AnimationHelper.translateIn(backBackground, 600, 800, 0, 50, new
                                        Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                AnimationHelper.createScaleAnimator(frontBackground, 400, 0, 1,
                                                        new Animator.AnimatorListener() {
                                                            @Override
                                                            public void onAnimationStart(Animator animation) {
                                                                // backBackground becomes visible only when the front
                                                                // layer starts scaling.
                                                                backBackground.setVisibility(View.VISIBLE);
                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {

                                                                AnimationHelper.createScaleAnimator(newImage, 300, 0, 1,
                                                                        new Animator.AnimatorListener() {
                                                                            @Override
                                                                            public void onAnimationStart(Animator animation) {

                                                                            }

                                                                            @Override
                                                                            public void onAnimationEnd(Animator animation) {
                                                                                // Made visible before its alpha animation, so it
                                                                                // shows even if the layout hides it.
                                                                                secondTermsText.setVisibility(View.VISIBLE);
                                                                                AnimationHelper.animateAlpha(secondTermsText, 0, 300, 0f, 1f,
                                                                                        new Animator.AnimatorListener() {
                                                                                            @Override
                                                                                            public void onAnimationStart(Animator animation) {

                                                                                            }

                                                                                            @Override
                                                                                            public void onAnimationEnd(Animator animation) {

                                                                                                goButton.setVisibility(View.VISIBLE);
                                                                                                AnimationHelper.fadeIn(goButton, 0, 600);
                                                                                                goButton.setOnClickListener(new View.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(View v) {
                                                                                                        // A tap starts the hand-over: fadeOutIntro clears
                                                                                                        // the first screen and, when it ends, starts the
                                                                                                        // loading messages. finishOnboarding applies the
                                                                                                        // wallpaper at the same time.
                                                                                                        AnimationHelper.fadeOut(firstStageLayout, 0, 300);
                                                                                                        firstStageLayout.setVisibility(View.INVISIBLE);
                                                                                                        fadeOutIntro();
                                                                                                        finishOnboarding();
                                                                                                    }
                                                                                                });
                                                                                            }

                                                                                            @Override
                                                                                            public void onAnimationCancel(Animator animation) {

                                                                                            }

                                                                                            @Override
                                                                                            public void onAnimationRepeat(Animator animation) {

                                                                                            }
                                                                                        });
                                                                            }

                                                                            @Override
                                                                            public void onAnimationCancel(Animator animation) {

                                                                            }

                                                                            @Override
                                                                            public void onAnimationRepeat(Animator animation) {

                                                                            }
                                                                        }, new float[]{1.35f, 1}).start();
                                                            }

                                                            @Override
                                                            public void onAnimationCancel(Animator animation) {

                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animator animation) {

                                                            }
                                                        },
                                                        new float[]{0.85f, 1f}).start();

                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        },
                                0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                },
                0);

    }
    /**
     * All four fades last 400 ms and start together. Only houseImage's fade has a listener, and
     * its end is what moves on to hideFirstStage.
     */
    private void fadeOutIntro() {
        AnimationHelper.startAlphaAnimation(houseImage, 400, 1f, 0f, new
                Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideFirstStage();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
        AnimationHelper.startAlphaAnimation(initTitle, 400, 1f, 0f, null);
        AnimationHelper.startAlphaAnimation(termsText, 400, 1f, 0f, null);
        AnimationHelper.startAlphaAnimation(initGoButton, 400, 1f, 0f, null);
    }
    private void hideFirstStage() {
        firstStageLayout.setVisibility(View.INVISIBLE);
        showSecondScreen();
    }

    /**
     * secondScreen fades in and secondMainText slides in while the first loading message starts;
     * all three run in parallel.
     */
    private void showSecondScreen() {
        AnimationHelper.alphaTransition(secondScreen, 500, 0, 1);
        AnimationHelper.translateIn(secondMainText, 0, 800, 0, 150, null, 0);
        showLoadingMessage();
    }

    private void showLoadingMessage() {
        // Set before the animation starts, so that when it ends messageAnimationListener knows a
        // slide-in has finished and a slide-out must follow.
        messageShowing = true;
        AnimationHelper.slideIn(loadingMessage, 200, 500, -100, 0, messageAnimationListener);
    }

    private void hideLoadingMessage() {
        messageShowing = false;
        AnimationHelper.slideOut(loadingMessage, 700, 300, 100, 0, messageAnimationListener);
    }
    private void finishOnboarding() {
        DeviceHelper.applyWallpaper(getApplicationContext());
    }

    /**
     * Queries every activity that can appear in a launcher (ACTION_MAIN with CATEGORY_LAUNCHER) on
     * the UI thread, then hands the list to CategoryLoader on a new background thread.
     */
    private void startLoadingApps() {
        Crashlytics.setString(tag, "startLoadingAps");
        Logger.logAll(tag, "startLoadingAps");
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
        new Thread(new CategoryLoader(resolveInfos, new CategoryLoader.DoneListener() {
            @Override
            public void onDone() {
                Logger.logAll(tag, "onFinish");
                // This preference, together with the application's data, lets a later onCreate
                // skip onboarding.
                PreferenceUtils.putValue(getString(R.string.key_install_finished), true);
                // This is one half of a handshake with onMessagesFinished, and both halves run on
                // the UI thread. Whichever of installFinished and introDone is set second triggers
                // navigation.
                runOnUiThread(goToMainRunnable);
            }
        })).start();
    }

    /**
     * If installation is already done, the splash slides out before navigation. If not,
     * goToMainRunnable navigates directly later, without the slide-out.
     */
    private void onMessagesFinished() {
        introDone = true;
        if (installFinished) {
            animateSplashOut();
        }
    }

    /**
     * While the message cycle is still running, this only records that installation is done;
     * onMessagesFinished then sees the flag.
     */
    private Runnable goToMainRunnable = new Runnable() {
        @Override
        public void run() {
            installFinished = true;
            if (introDone) startMainActivity();
        }
    };

    /**
     * startMainActivity runs only when the slide-out ends, so the splash image is seen leaving
     * before the screen finishes.
     */
    private void animateSplashOut() {
        Logger.debug("Go back");
        AnimationHelper.slideOut(splashImage, 0, 500, 500, 0, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                splashImage.setLayerType(View.LAYER_TYPE_NONE, null);
                startMainActivity();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Drives the message cycle as a two-state machine over messageShowing: a finished slide-in is
     * followed by a slide-out, and a finished slide-out moves messageIndex on and shows the next
     * text or ends the cycle. With three messages the order is: layout text in and out, index 1 in
     * and out, index 2 in and out, then index 3 equals the length and onMessagesFinished runs. An
     * empty or one-entry array ends after the first in and out, with no index error.
     */
    private Animator.AnimatorListener messageAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (messageShowing) {
                hideLoadingMessage();
            } else {
                messageIndex++;
                if (messageIndex < loadingMessages.length) {
                    loadingMessage.setText(loadingMessages[messageIndex]);
                    showLoadingMessage();
                } else {
                    loadingMessage.setLayerType(View.LAYER_TYPE_NONE, null);
                    onMessagesFinished();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };
    private final String tag = "LoadingActivity";

    /**
     * Returns the launching intent's themeid extra, or null when there is no intent, no extras or
     * no such key; startMainActivity passes it on unchanged.
     */
    private String getThemeId() {
        String themeId = null;
        Intent intent = getIntent();
        if (intent == null) {
            Logger.debug("intent is null");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                themeId = extras.getString("themeid", null);
            } else if (intent.hasExtra("themeid")) {
                themeId = intent.getStringExtra("themeid");
            }
        }
        return themeId;
    }

    /**
     * Sends the home-screen action, limited to this package, so the app's own home activity is
     * picked.
     */
    private void startMainActivity() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("themeid", getThemeId());
        try {
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            // If no activity in the package answers the home intent, startActivity throws and the
            // explicit MainActivity component is used instead.
            intent.setComponent(new ComponentName(getApplicationContext(), MainActivity.class));
            startActivity(intent);
        } finally {
            // finish runs whether or not either start succeeded, so this screen does not stay on
            // the back stack after a navigation attempt. An exception from the fallback still
            // propagates after it.
            finish();
        }
    }


    /**
     * Called after bindFirstScreenViews, so secondTermsText and goButton get the same views as
     * termsText and initGoButton, including the linked terms text.
     */
    private void bindIntroViews(){
        welcomeText = (TextView)findViewById(R.id.welcomeText);
        secondMainText =(TextView)findViewById(R.id.secondAnimationMainTextView);
        secondTermsText = (TextView)findViewById(R.id.init_terms_text);

        backBackground = (ImageView)findViewById(R.id.backBackground);
        frontBackground = (ImageView)findViewById(R.id.frontBackgrond);
        newImage = (ImageView)findViewById(R.id.newImage);

        goButton = (Button)findViewById(R.id.initBtnGo);
        firstStageLayout = (RelativeLayout)findViewById(R.id.firstStageLoadingLayout);
    }
}
