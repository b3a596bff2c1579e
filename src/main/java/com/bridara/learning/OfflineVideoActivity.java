/*
 * Plays a downloaded lecture video full screen with ExoPlayer and hands the last position,
 * duration, completion flag and any error back to the caller as the activity result. onCreate
 * resolves and checks the file path and builds the view tree, onStart creates the player and
 * onStop releases it, so playback is rebuilt from the saved fields after each stop. snapshot
 * copies player state into those fields and sets the result, and it runs on stop, finish, state
 * save, end of playback and error.
 */
package com.bridara.learning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineVideoActivity extends Activity {
    private ExoPlayer player;
    private PlayerView view;
    private ImageButton closeButton;
    private File file;
    private long position;
    private long duration;
    private boolean completed;
    private boolean playWhenReady = true;
    /**
     * A non-null message stops startPlayer from building a player and is added to the result as
     * the "error" extra.
     */
    private String failure;
    /**
     * Set on the first video size with both sides above zero, so orientation is chosen only once
     * per activity instance.
     */
    private boolean orientationSelected;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        configureFullscreenWindow();
        try {
            // Canonical form resolves ".." and links so the prefix check in isAllowedPrivateFile
            // compares real paths; a missing "path" extra makes the File constructor throw, which
            // lands in the catch below.
            file = new File(getIntent().getStringExtra("path")).getCanonicalFile();
            if (!isAllowedPrivateFile(file)) throw new Exception("Downloaded lecture file was not found.");
            // Saved state wins over the intent; the intent's starting position is read as an int
            // extra, the saved one as a long.
            position = state != null ? state.getLong("position", 0) : getIntent().getIntExtra("position", 0);
            playWhenReady = state == null || state.getBoolean("playWhenReady", true);

            FrameLayout content = new FrameLayout(this);
            content.setBackgroundColor(Color.BLACK);
            view = new PlayerView(this);
            view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            view.setBackgroundColor(Color.BLACK);
            view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            view.setControllerAutoShow(true);
            view.setShowSubtitleButton(true);
            content.addView(view);

            closeButton = new ImageButton(this);
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setColorFilter(Color.WHITE);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setContentDescription("Back to iMed");
            closeButton.setOnClickListener(button -> finish());
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.START);
            content.addView(closeButton, closeParams);

            // Runs after view and closeButton are assigned, because the insets listener
            // dereferences both.
            applySafeInsets(content);
            setContentView(content);
        } catch (Exception error) {
            // On any failure view stays null or unattached, so startPlayer returns early and only
            // the dialog is shown.
            showError(error.getMessage());
        }
    }

    private void configureFullscreenWindow() {
        // Content draws behind the system bars, so applySafeInsets has to pad it manually.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        hideSystemBars();
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(), getWindow().getDecorView()
        );
        // A swipe brings the bars back briefly; onWindowFocusChanged and onStart hide them again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void applySafeInsets(FrameLayout root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Insets that ignore visibility keep the padding steady while bars are hidden or
            // shown; each edge takes the larger of bar and cutout, e.g. a 24 px status bar under
            // an 80 px cutout gives top 80.
            Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets cutouts = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int safeLeft = Math.max(bars.left, cutouts.left);
            int safeTop = Math.max(bars.top, cutouts.top);
            int safeRight = Math.max(bars.right, cutouts.right);
            int safeBottom = Math.max(bars.bottom, cutouts.bottom);
            // The lambda parameter named view shadows the field, hence this.view.
            this.view.setPadding(safeLeft, safeTop, safeRight, safeBottom);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            // Keeps the close button 4 dp inside the safe area.
            params.leftMargin = safeLeft + dp(4);
            params.topMargin = safeTop + dp(4);
            closeButton.setLayoutParams(params);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.75, dp(48) = round(132.0) = 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean isAllowedPrivateFile(File target) throws Exception {
        File externalRoot = getExternalFilesDir("storage");
        File internalRoot = new File(getFilesDir(), "imed/storage");
        // The separator suffix stops a sibling folder such as "storage2" from matching the
        // "storage" prefix; target must already be canonical, as both callers make it.
        return target.isFile() && (
            (externalRoot != null && target.getPath().startsWith(externalRoot.getCanonicalPath() + File.separator)) ||
            target.getPath().startsWith(internalRoot.getCanonicalPath() + File.separator)
        );
    }

    private List<MediaItem.SubtitleConfiguration> subtitleConfigurations() {
        List<MediaItem.SubtitleConfiguration> configurations = new ArrayList<>();
        try {
            // Any exception, including a missing or malformed extra, ends the loop and returns the
            // entries built so far.
            JSONArray subtitles = new JSONArray(getIntent().getStringExtra("subtitles"));
            for (int index = 0; index < subtitles.length(); index += 1) {
                JSONObject item = subtitles.optJSONObject(index);
                if (item == null) continue;
                File subtitleFile = new File(item.optString("path", "")).getCanonicalFile();
                if (!isAllowedPrivateFile(subtitleFile)) continue;
                String extension = item.optString("format", "");
                // Only vtt, srt, ass and ssa are recognised; any other format skips the entry.
                String mimeType = "vtt".equals(extension) ? MimeTypes.TEXT_VTT :
                    "srt".equals(extension) ? MimeTypes.APPLICATION_SUBRIP :
                        "ass".equals(extension) || "ssa".equals(extension) ? MimeTypes.TEXT_SSA : null;
                if (mimeType == null) continue;
                configurations.add(new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subtitleFile))
                    .setMimeType(mimeType)
                    .setLanguage(item.optString("language", "und"))
                    .setLabel(item.optString("label", "Subtitles"))
                    .setSelectionFlags(index == 0 ? C.SELECTION_FLAG_DEFAULT : 0)
                    .build());
            }
        } catch (Exception ignored) {}
        return configurations;
    }
    private void startPlayer() {
        // Returns when onCreate failed, a player already exists, or an error was shown.
        if (view == null || player != null || failure != null) return;
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderers).build();
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                // The screen stays on only while frames are actually playing.
                if (playing) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Any later state change, such as a seek back from the end, clears completed
                // again.
                completed = state == Player.STATE_ENDED;
                if (completed) snapshot();
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                // Square video (width equal to height) counts as landscape.
                if (!orientationSelected && size.width > 0 && size.height > 0) {
                    orientationSelected = true;
                    setRequestedOrientation(size.width >= size.height
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                // The player stays alive until onStop releases it.
                showError("Android could not play this lecture (" + error.getErrorCodeName() +
                    "). Return to the lecture list or retry the downloaded file.");
            }
        });
        MediaItem item = new MediaItem.Builder()
            .setUri(Uri.fromFile(file))
            .setSubtitleConfigurations(subtitleConfigurations())
            .build();
        player.setMediaItem(item);
        // Seeking before prepare makes loading start at the restored position instead of zero.
        player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    private void snapshot() {
        if (player != null) {
            // Unknown position or duration comes back negative from ExoPlayer and is clamped to 0.
            position = Math.max(0, player.getCurrentPosition());
            duration = Math.max(0, player.getDuration());
            // Kept so the next onStart resumes in the same play or pause state.
            playWhenReady = player.getPlayWhenReady();
        }
        Intent result = new Intent()
            .putExtra("position", position)
            .putExtra("duration", duration)
            .putExtra("completed", completed);
        if (failure != null) result.putExtra("error", failure);
        // The code is RESULT_OK even on failure; callers tell errors apart by the "error" extra.
        setResult(RESULT_OK, result);
    }

    private void showError(String message) {
        failure = message;
        // The result carries the error before the dialog appears, however the activity later ends.
        snapshot();
        new AlertDialog.Builder(this)
            .setTitle("Unable to play lecture")
            .setMessage(message)
            .setPositiveButton("Back", (dialog, which) -> finish())
            .setOnCancelListener(dialog -> finish())
            .show();
    }

    @Override protected void onStart() {
        super.onStart();
        hideSystemBars();
        // A new player is built here after every stop, seeded from the fields snapshot saved.
        startPlayer();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    @Override protected void onStop() {
        // Must run before release, while the player can still report its position.
        snapshot();
        if (player != null) {
            // The view is detached first so it holds no reference to a released player.
            view.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override public void finish() {
        snapshot();
        super.finish();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Refreshes the fields from the live player before they are written into the bundle.
        snapshot();
        state.putLong("position", position);
        state.putBoolean("playWhenReady", playWhenReady);
        super.onSaveInstanceState(state);
    }
}
