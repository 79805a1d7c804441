/*
 * Plays the video named by the "url" intent extra in a VideoView with standard media controls and
 * closes the activity when playback completes or fails. An error listener is installed in onCreate
 * before playback begins, and startVideoPlayback then sets the source, controller and completion
 * listener before starting.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;

import org.apache.commons.lang3.StringUtils;

public class VideoDialog extends Activity {

    public static ILogger logger = ILPLogManager.getLogger(ILPEBookDetailViewController.class);

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        videoView = (VideoView) findViewById(R.id.videoview);

        // Installed before the source is set so that errors during preparation also close the
        // activity; finish() sits in finally so it runs even when stopping the player throws, and
        // returning true marks the error as handled, which keeps MediaPlayer from also calling the
        // completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    logger.error("An error occured while video playback, what:" + what + ", extra: " + extra);
                    mp.stop();
                } catch (Exception e) {
                    logger.error("Could not stop media player, reason: " + e);
                } finally {
                    finish();
                }
                return true;
            }
        });
        // Without the extra this is null, nothing plays and the activity stays open.
        String videoUrl = getIntent().getStringExtra("url");
        startVideoPlayback(videoUrl);
    }

    private void startVideoPlayback(String videoUrl) {
        if (videoUrl != null) {
            try {
                // Only the part before the last "?" is logged, so "v.mp4?t=1" is logged as
                // "v.mp4"; a URL without "?" is logged whole.
                logger.info("Start video playback from: " + StringUtils.substringBeforeLast(videoUrl, "?"));
                videoView.setVideoURI(Uri.parse(videoUrl));
                MediaController mediaController = new MediaController(videoView.getContext());
                mediaController.setAnchorView(videoView);

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        VideoDialog.this.finish();
                    }
                });

                videoView.setMediaController(mediaController);
                videoView.start();
            } catch (Exception e) {
                logger.error("Could not play video, reason: " + e);
            }
        }
    }
}
