/*
 * Activity that shows a file with the TBS reader library inside its content frame. start launches
 * it from any context and passes the path and extension as extras. onCreate reads the extras,
 * binds the frame and opens the reader after layout, once the frame's height is known. The reader
 * is closed once, either in onPause when the activity is finishing or in onDestroy, with
 * readerDestroyed preventing a second close.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

public class PreviewActivity extends AppCompatActivity {

    private RelativeLayout mRl;
    private FrameLayout mFlRoot;

    /**
     * Set by destroyReader so the reader is closed only once, even though onPause and onDestroy
     * may both call it.
     */
    private boolean readerDestroyed = false;


    private void destroyReader() {
        if (readerDestroyed) {
            return;
        }

        mFlRoot.removeAllViews();
        TbsFileInterfaceImpl.getInstance().closeFileReader();

        readerDestroyed = true;
    }

    private void initView() {
        mFlRoot = findViewById(R.id.content);
    }


    /**
     * Hands the reader the path, the extension and a temp directory under the app's external files
     * directory.
     */
    private void openFile(String filePath, String fileExt) {
        // 设置额外数据回调
        final ITbsReaderCallback callback = new ITbsReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionId, Object args, Object result) {
                // Reader action 7000 that carries typeId 1 in a Bundle closes the activity; all
                // other actions are ignored.
                if (7000 == actionId) {
                    if (args instanceof Bundle) {
                        int typeId = ((Bundle) args).getInt("typeId");
                        if (1 == typeId) {
                            PreviewActivity.this.finish();
                        }
                    }
                }
            }
        };
        final Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("fileExt", fileExt);
        bundle.putString("tempPath", getExternalFilesDir("temp").getAbsolutePath());

        // Posted so it runs after the first layout pass, when getHeight returns the frame's real
        // height rather than 0.
        mFlRoot.post(new Runnable() {
            @Override
            public void run() {
                int height = mFlRoot.getHeight();
                bundle.putInt("set_content_view_height", height);
                TbsFileInterfaceImpl.getInstance().openFileReader(PreviewActivity.this, bundle, callback, mFlRoot);

            }
        });


    }

    /**
     * Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed to start an activity
     * outside an activity context.
     */
    public static void start(Context context, String filePath, String fileExt) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, PreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("filePath", filePath);
        intent.putExtra("fileExt", fileExt);
        appContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        String filePath = getIntent().getStringExtra("filePath");
        String fileExt = getIntent().getStringExtra("fileExt");


        initView();
        openFile(filePath, fileExt);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyReader();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing the reader here while finishing releases it before onDestroy, which may come
        // later.
        if (isFinishing()) {
            destroyReader();
        }
    }
}
