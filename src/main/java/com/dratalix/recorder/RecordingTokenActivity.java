/*
 * Obtains screen-capture consent for RecorderService. It checks storage permissions and requests
 * them if they are missing, then launches the system screen-capture intent. The result is passed,
 * together with the intentType extra, to the bound service, and the activity then finishes. The
 * service is bound in onStart, unbound in onStop, and used through the instance delivered to
 * onServiceConnected.
 */
package com.dratalix.recorder;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class RecordingTokenActivity extends AppCompatActivity {

    private static final int REQUEST_CODE = 1000;
    private MediaProjectionManager projectionManager;
    private static final String TAG = "RecordingTokenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No open animation and no dimming behind the window.
        overridePendingTransition(0,0);
        Window window =  getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.activity_recording_token);
        // If no extra is present, intentType is INTENT_TYPE_VIDEO; the notification's record
        // button adds none.
        intentType = getIntent().getIntExtra("intentType", RecorderService.INTENT_TYPE_VIDEO);
        setFinishOnTouchOutside(false);
        // RECORD_AUDIO is requested as well, but only the two storage grants decide whether to
        // continue, both here and in onRequestPermissionsResult.
        if (Utils.granted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Utils.granted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestProjection();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 11122);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the current grants instead of reading grantResults, so a partial grant follows
        // the same storage-only rule.
        if (Utils.granted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Utils.granted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestProjection();
        } else {
            Toast.makeText(service, "Storage permission required", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void requestProjection() {
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent()
                , REQUEST_CODE);
    }

    private RecorderService service;
    boolean isBound = false;
    private int intentType = 0;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            RecorderService.LocalBinder binder = (RecorderService.LocalBinder) iBinder;
            service = binder.getService();
            isBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, RecorderService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(connection);
        isBound = false;
    }

    /**
     * Every result, a cancel included, goes to the service, which handles results other than
     * RESULT_OK itself; requestCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        super.onActivityResult(requestCode, resultCode, data);
        service.onActivityResult(intentType, resultCode, data);
        finish();
    }
}
