/*
 * Runs a media scan through MediaScanTask as soon as the activity opens and shows its progress as
 * a number, a circular bar, a rotating frame, the path being scanned and the count of results. The
 * state button's tag, "on" or "off", records whether a scan is running, and a click stops or
 * starts one accordingly. MediaScanTask calls back into a ScanCallback to check permissions and to
 * report start, progress and finish; progress updates are posted to the main thread through
 * MainHandler. Destroying the activity cancels the scan.
 */
package com.miratia.music.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratia.music.player.base.BaseActivity;
import com.miratia.music.player.util.MainHandler;
import com.miratia.music.player.util.scan.MediaScanTask;
import com.miratia.music.player.util.scan.ScanCallback;
import com.miratia.music.player.view.CircleProgress;

import java.util.concurrent.Executors;

public class RescanActivity extends BaseActivity {
    private CircleProgress progressView;
    private TextView progressText;
    private TextView pathText;
    private TextView resultText;
    private TextView stateButton;
    private ImageView scanIcon;
    private FrameLayout rotateFrame;
    /**
     * Task of the latest startScan; stopScan cancels it and sets it back to null.
     */
    private MediaScanTask scanTask = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_rescan);
        this.init();
        // The scan starts right away; no tap is needed.
        this.startScan();
    }

    @Override
    protected void onDestroy() {
        // stopScan uses views without null checks, so a NullPointerException is printed here and
        // destruction goes on.
        try {
            this.stopScan();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void init() {
        this.progressView = this.findViewById(R.id.circleProgress);
        this.progressText = this.findViewById(R.id.scanProgress);
        this.pathText = this.findViewById(R.id.scanPath);
        this.resultText = this.findViewById(R.id.resultNum);
        this.stateButton = this.findViewById(R.id.scanState);
        this.scanIcon = this.findViewById(R.id.scanmusic_position);
        this.rotateFrame = this.findViewById(R.id.animate_frame);
        // Starts as "off". onScanStart sets it to "on", and onScanFinished and stopScan set it
        // back; the click handler reads it to decide between stop and start.
        this.stateButton.setTag("off");
        this.stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RescanActivity.this.stateButton.getTag().equals("on")) {
                    try {
                        RescanActivity.this.stopScan();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (RescanActivity.this.stateButton.getTag().equals("off")) {
                    RescanActivity.this.startScan();
                }

            }
        });
    }

    /**
     * Builds a new task around the callbacks below and runs it on a newly created cached thread
     * pool.
     */
    private void startScan() {
        this.scanTask = new MediaScanTask(new ScanCallback() {
            @Override
            public boolean checkPermission() {
                // Both read and write must be granted or permission is requested with request
                // code 1.
                if (ActivityCompat.checkSelfPermission(RescanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(RescanActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    // The request is asynchronous and its answer goes to
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(RescanActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return false;
                }
            }

            // Resets the number, the bar and the result count to 0 and marks the button "on";
            // unlike onScanProgress, it updates the views directly rather than posting.
            @Override
            public void onScanStart() {
                RescanActivity.this.stateButton.setTag("on");
                RescanActivity.this.stateButton.setText(R.string.stop_scan);
                if (RescanActivity.this.progressText != null) {
                    RescanActivity.this.progressText.setText("0");
                }

                if (RescanActivity.this.progressView != null) {
                    RescanActivity.this.progressView.setProgress(0);
                }

                if (RescanActivity.this.resultText != null) {
                    RescanActivity.this.resultText.setText("0");
                }

            }

            @Override
            public void onScanProgress(final String path, final int count) {
                try {
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            int progress;
                            if (RescanActivity.this.resultText != null) {
                                RescanActivity.this.resultText.setText(count + "");
                            }

                            if (RescanActivity.this.pathText != null) {
                                // Replaces the external storage root path with "..." to shorten
                                // the displayed path.
                                String shortPath = path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "...");
                                RescanActivity.this.pathText.setText(String.format(RescanActivity.this.getString(R.string.scanning), shortPath));
                            }

                            // progress is estimated from the count found and held below 100 until the scan ends
                            progress = count / 5;
                            // For example, 250 results give 50 and 600 give 120, which is clamped
                            // to 99.
                            if (progress > 99) {
                                progress = 99;
                            }

                            if (RescanActivity.this.progressText != null) {
                                RescanActivity.this.progressText.setText(String.valueOf(progress));
                            }

                            if (RescanActivity.this.progressView != null) {
                                RescanActivity.this.progressView.setProgress(progress);
                            }

                            // Maps 0 to 100 onto one full turn: a progress of 50 gives 180 degrees
                            // and 99 gives 356.4.
                            float rotation = progress / 100.0F * 360.0F;
                            RescanActivity.this.rotateFrame.setRotation(rotation);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Sets progress to 100 and a full turn, and returns the button to "off" so the next
            // click starts a new scan.
            @Override
            public void onScanFinished() {
                RescanActivity.this.stateButton.setText(R.string.start_scan);
                RescanActivity.this.stateButton.setTag("off");
                if (RescanActivity.this.progressText != null) {
                    RescanActivity.this.progressText.setText("100");
                }

                if (RescanActivity.this.progressView != null) {
                    RescanActivity.this.progressView.setProgress(100);
                }

                RescanActivity.this.rotateFrame.setRotation(360.0F);
            }
        });
        // executeOnExecutor with a cached thread pool runs the task on a pool thread instead of
        // the default serial executor.
        this.scanTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * cancel(true) asks the task to stop and may interrupt its thread. The views are then reset
     * without null checks, which is why the method declares NullPointerException and callers catch
     * it.
     */
    private void stopScan() throws NullPointerException {
        if (this.scanTask != null) {
            this.scanTask.cancel(true);
        }

        this.scanTask = null;
        this.progressText.setText("0");
        this.resultText.setText("0");
        this.stateButton.setText(R.string.start_scan);
        this.stateButton.setTag("off");
        this.progressView.setProgress(0);
    }

    /**
     * Only forwards to super, so granting permission here does not start a scan by itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
