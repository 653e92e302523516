/*
 * Shows the expansion download screen and acts as the downloader library's client. The layout is
 * built in code, and the library stub is connected between onStart and onStop. The library's state
 * and progress callbacks drive a label, a progress bar and up to two buttons. Each button's
 * visible text also serves as its action key in onButtonPressed. Buttons lead to pausing,
 * resuming, enabling mobile data, system settings, or back to BootActivity.
 */
package com.gartavio.sorcery;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class PlayStoreDownloadActivity extends Activity implements IDownloaderClient {
    private static final String   TAG = "PlayStoreDownloadActivity";

    /**
     * These strings are both the button labels and the keys onButtonPressed compares against.
     * Changing one changes its behaviour, and they must stay distinct.
     */
    static final String ACTION_BOOT        = "Let's go!";
    static final String ACTION_RETRY       = "Retry";
    static final String ACTION_NETWORK     = "Network settings";
    static final String ACTION_WIFI        = "Wi-Fi settings";
    static final String ACTION_STORAGE     = "Storage settings";
    static final String ACTION_USE_MOBILE  = "Use mobile data";
    static final String ACTION_PAUSE       = "Pause";
    static final String ACTION_RESUME      = "Resume";

    private ImageView   logo;
    private TextView    label;
    private ProgressBar progress;

    private Button button1;

    private Button button2;

    /**
     * The stub is created in onCreate. mRemoteService is assigned only in onServiceConnected, so
     * the Pause, Resume and mobile data actions rely on that callback having run.
     */
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    /**
     * Converts density-independent pixels with the display metrics, and the cast truncates. For
     * example, 20 dp at density 2.0 gives 40 px.
     */
    int dp2px(int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    private void initializeDownloadUI() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        // The orientation comes from the visible window frame. In landscape the two buttons sit
        // side by side rather than stacked.
        boolean landscape = r.width() > r.height();
        // Widths of 320 px or less get no side margin. A width of 1080 gives (1080 - 320) / 4 =
        // 190 px on each side.
        int margin = r.width() <= 320 ? 0 : (r.width() - 320) / 4;
        int space = dp2px(20);

        logo = new ImageView(this);
        logo.setImageResource(SorceryApplication.get(this).logo());
        logo.setAdjustViewBounds(true);
        // The logo limits grow by a third of the size beyond 320 px. A width of 1080 allows 200 +
        // 253 = 453 px, while a width below 320 drops under 200.
        logo.setMaxWidth   (200 + (r.width() -320)/3);
        logo.setMaxHeight(200 + (r.height()-320)/3);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        label = new TextView(this);
        // Fixing the label at three lines keeps its height constant, so the buttons don't move as
        // texts of different length appear.
        label.setSingleLine(false);
        label.setMinLines(3);
        label.setMaxLines(3);
        label.setLines(3);
        label.setGravity(Gravity.CENTER);
        // setTextAlignment exists only from API 17. On older versions the centre gravity alone
        // aligns the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.CENTER);

        this.button1 = newButton();
        this.button2 = newButton();
        buttonLayout.addView(button1);
        buttonLayout.addView(button2);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(logo);
        layout.addView(progress);
        layout.addView(label);
        layout.addView(buttonLayout);

        logo.setPadding(margin, 0, margin, space);
        progress.setPadding(margin, 0, margin, space);
        label.setPadding(0, 0, 0, space/2);
        buttonLayout.setPadding(margin, 0, margin, 0);

        // INVISIBLE keeps the progress bar and the first button in the layout until the first
        // state arrives. GONE removes the second button's space entirely.
        progress.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.GONE);

        setContentView(layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeDownloadUI();

        // The stub binds this activity as the client of PlayStoreDownloadService. It must exist
        // before onStart connects it.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PlayStoreDownloadService.class);
    }

    @Override
    protected void onStart() {
        // Connecting here and disconnecting in onStop limits service callbacks to the time the
        // activity is started.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        try {
            Intent launchIntent = getIntent();

            // The notification intent copies the launch intent's action and categories. NEW_TASK
            // with CLEAR_TOP makes a tap return to an existing instance instead of stacking
            // another.
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category :
                        launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // Build PendingIntent used to open this activity from Notification
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intentToLaunchThisActivityFromNotification,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, PlayStoreDownloadService.class);
            Log.i(TAG, "startDownloadServiceIfRequired result: " + startResult);
            // NO_DOWNLOAD_REQUIRED means the file is already present, so the completed state is
            // shown straight away with the launch button.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
            }

        }
        catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException is rethrown unchecked and ends the activity.
            throw new RuntimeException(e);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy sends requests to the service. Passing the stub's messenger tells the service
        // where to deliver state and progress updates.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Both Let's go and Retry come here. BootActivity repeats the OBB checks and chooses the next
     * screen, and this activity is finished so it doesn't remain underneath.
     */
    void reboot() {
        Intent i = new Intent(this, BootActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The listener passes the button itself, so the dispatch reads whatever text it carries at
     * click time.
     */
    Button newButton() {
        final Button result = new Button(this);
        result.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onButtonPressed(result);
            }
        });
        return result;
    }

    void onButtonPressed(Button button) {
        // Disabling the button blocks repeated taps. It is enabled again only when a later state
        // change assigns that button an action.
        button.setEnabled(false);
        String action = button.getText().toString();
        if (action.equals(ACTION_BOOT)) {
            reboot();
        }
        else if (action.equals(ACTION_RETRY)) {
            reboot();
        }
        else if (action.equals(ACTION_PAUSE)) {
            mRemoteService.requestPauseDownload();
        }
        else if (action.equals(ACTION_RESUME)) {
            mRemoteService.requestContinueDownload();
        }
        else if (action.equals(ACTION_WIFI)) {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

        }
        else if (action.equals(ACTION_NETWORK)) {
            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else if (action.equals(ACTION_STORAGE)) {
            Intent i = new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else if (action.equals(ACTION_USE_MOBILE)) {
            // The cellular permission flag is set before continuing, so the resumed download may
            // use mobile data.
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            mRemoteService.requestContinueDownload();
        }
        else {
            // Text that matches no action constant throws, so every label set in
            // onDownloadStateChanged must appear here.
            throw new RuntimeException("Unknown button action: " + action);
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The default text is the library's string for the state plus a period. Cases below
        // override it.
        String text = getResources().getText(Helpers.getDownloaderStringResourceIDFromState(newState)) + ".";
        String text2 = "";

        // The defaults are a visible, determinate bar and no buttons. A case changes only what it
        // needs.
        boolean showProgress = true;

        boolean animateProgress = false;

        String action1 = null;
        String action2 = null;

        Log.i(TAG, "Download state: " + text + " (" + newState + ")");

        switch (newState) {
            // Idle, fetching and connecting set an animated bar, then fall through to the same
            // message and Pause button as downloading.
            case STATE_IDLE:
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                animateProgress = true;
                // fall through
            case STATE_DOWNLOADING:
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
            case STATE_PAUSED_ROAMING:
                text = "Downloading game data from the Play Store.";
                text2 = "This will only need to be done once.";
                action1 = ACTION_PAUSE;
                break;

            // Unlicensed and canceled downloads hide the progress bar and show no button, leaving
            // only the library's message.
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_CANCELED:
                showProgress = false;
                break;

            case STATE_PAUSED_BY_REQUEST:
                action1 = ACTION_RESUME;
                break;

            case STATE_PAUSED_SDCARD_UNAVAILABLE:
            case STATE_FAILED_SDCARD_FULL:
                action1 = ACTION_STORAGE;
                break;

            case STATE_PAUSED_WIFI_DISABLED:
            case STATE_PAUSED_NEED_WIFI:
                action1 = ACTION_WIFI;
                break;

            // The bar is forced full, since no final progress callback may have arrived. An
            // indeterminate bar ignores progress, so it is made determinate first.
            case STATE_COMPLETED:
                text = "Download complete!";
                // This is the only case that touches the bar directly, so progress updates sent
                // before completion can't leave it short of full.
                progress.setIndeterminate(false);
                progress.setMax(100);
                progress.setProgress(100);
                action1 = ACTION_BOOT;
                break;

            // Both buttons are offered here: allow mobile data, or open Wi-Fi settings.
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                action1 = ACTION_USE_MOBILE;
                action2 = ACTION_WIFI;
                break;

            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                action1 = ACTION_USE_MOBILE;
                break;

            case STATE_FAILED_FETCHING_URL:
                text = "Sorry, the Google Play Store is not responding.";
                showProgress = false;
                action1 = ACTION_RETRY;
                break;

            case STATE_FAILED:
                text = "Sorry, an unknown problem occurred!";
                showProgress = false;
                action1 = ACTION_RETRY;
                break;

            // States not listed get an animated bar, the library's text and no buttons.
            default:
                animateProgress = true;
                break;
        }

        // This runs after the switch, and COMPLETED leaves animateProgress false, so the bar it
        // filled stays determinate.
        progress.setIndeterminate(animateProgress);
        progress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);

        if (text == null) {
            label.setVisibility(View.INVISIBLE);
        } else {
            label.setVisibility(View.VISIBLE);
            // The second line is text2, which most states leave empty, giving a blank line under
            // the message.
            label.setText(text + System.getProperty("line.separator") + text2);
        }

        // An absent first action hides the button but keeps its space, while an absent second
        // action collapses it with GONE.
        if (action1 == null) {
            this.button1.setVisibility(View.INVISIBLE);
        }
        else {
            this.button1.setVisibility(View.VISIBLE);
            this.button1.setText(action1);
            this.button1.setEnabled(true);
        }

        if (action2 == null) {
            this.button2.setVisibility(View.GONE);
        }
        else {
            this.button2.setVisibility(View.VISIBLE);
            this.button2.setText(action2);
            this.button2.setEnabled(true);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progressInfo) {
        // Shifting right by 8 divides both byte counts by 256 so they fit in an int while keeping
        // their ratio. For example, 3,000,000,000 bytes becomes 11,718,750, whereas unshifted
        // counts over 2,147,483,647 would overflow.
        progress.setMax((int)(progressInfo.mOverallTotal >> 8));
        progress.setProgress((int) (progressInfo.mOverallProgress >> 8));
    }
}
