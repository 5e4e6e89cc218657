/*
 * Shows a splash overlay over the WebView while content loads, and runs a half-second polling
 * timer that steps the progress bar and switches to a retry state once more than 20 seconds have
 * passed. GetSplashInfo must run first, because it binds the view fields that ShowLoading,
 * HideLoading, ShowRetry and AnimateProgressBar use. The retry button calls ShowLoading again and
 * asks the activity to reload the web content. The timer handler and start time are static, so
 * every instance shares one timer.
 */
package com.cynedor.app.Splash;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynedor.app.Common.MCCHUtility;
import com.cynedor.app.MainActivity;
import com.cynedor.app.R;

public class SplashScreen {
    private final WebView webView;
    private final MainActivity mainActivity;
    public FrameLayout splashFrame;
    public Button btnRetry;
    public TextView txtStatus;
    public ProgressBar progressBar;
    public ImageView imageView;
    private static boolean contentIsLoading;
    /**
     * Handler() binds to the Looper of the thread that first initializes this class, and posted
     * ticks run on that thread.
     */
    public static Handler timerHandler = new Handler();
    /**
     * Wall-clock time of the last StartAppLoadingTimer call, which each tick measures elapsed time
     * against.
     */
    public static long startTime;

    public SplashScreen(MainActivity mainActivity, WebView webView) {
        this.mainActivity = mainActivity;
        this.webView = webView;
    }
    /**
     * Needs GetSplashInfo to have run, since txtStatus and splashFrame stay null until then.
     */
    public void ShowLoading() {
        //show the loading overlay
        txtStatus.setText("Loading...");
        contentIsLoading = true;
        StartAppLoadingTimer();
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        splashFrame.setVisibility(View.VISIBLE);
    }
    public void StartAppLoadingTimer() {
        // Resetting the start time gives every ShowLoading, including one triggered by retry, a
        // fresh 20-second budget.
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    public void HideLoading() {
        //stop the timer and show the web view
        webView.setVisibility(View.VISIBLE);
        splashFrame.setVisibility(View.GONE);
        // removeCallbacks drops every pending post of timerRunnable, so no late tick can show the
        // retry state after the content is visible.
        StopAppLoadingTimer();
    }
    public void StopAppLoadingTimer() {
        timerHandler.removeCallbacks(timerRunnable);
    }
    public Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long endTime = System.currentTimeMillis();
            // Integer division truncates to whole seconds, so 20,999 ms gives 20, which fails the
            // check; retry appears on the first tick at or after 21,000 ms.
            long seconds = (endTime - startTime) / 1000;
            if (seconds > 20) {
                ShowRetry();
            } else {
                Log.i("RESTART", seconds+"");
                AnimateProgressBar();
                // The tick reschedules itself, so the chain ends only through StopAppLoadingTimer,
                // called from HideLoading or ShowRetry.
                timerHandler.postDelayed(this, 500);
            }
        }
    };
    public void ShowRetry() {
        StopAppLoadingTimer();
        btnRetry.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        txtStatus.setText("Unable to Connect");
    }
    public void GetSplashInfo() {
        try {
            // get global assets
            splashFrame = mainActivity.findViewById(R.id.splashFrame);
            btnRetry = mainActivity.findViewById(R.id.btnRetry);
            progressBar = mainActivity.findViewById(R.id.progressBar2);
            txtStatus = mainActivity.findViewById(R.id.txtStatus);
            txtStatus.setText("Please Wait...");
            btnRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The progress bar is made visible again because ShowRetry hid it and
                    // ShowLoading does not restore it.
                    btnRetry.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    ShowLoading();
                    mainActivity.LoadWebView();
                }
            });
            imageView = mainActivity.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.default_splash);
            ((TextView) mainActivity.findViewById(R.id.txtVersion)).setText(MCCHUtility.GetVersion(mainActivity));
            ((TextView) mainActivity.findViewById(R.id.txtCopyright)).setText(MCCHUtility.GetCopyright());

        } catch (RuntimeException exception) {
            // A runtime failure here is only logged, so the assignments after the failing line are
            // skipped and those fields can stay null.
            Log.i("App Exception:", exception.getMessage());
        }
    }

    /**
     * Each tick adds 10 and wraps from 100 to 10: 90 becomes 100, then 110 is over 100 and resets
     * to 10, so at 500 ms per tick one cycle of ten steps takes five seconds.
     */
    public void AnimateProgressBar() {
        int progressInterval = 10; // Adjust this value to control the increase
        int currentProgress = progressBar.getProgress();
        currentProgress = currentProgress + progressInterval;
        if (currentProgress > 100) {
            currentProgress = 10; // Reset progress if it goes past 100
        }
        progressBar.setProgress(currentProgress);
    }





}
