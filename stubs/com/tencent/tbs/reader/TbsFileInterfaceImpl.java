// Stand-in for the TBS file reader SDK, a document renderer that is not rebuilt here: its reader
// shows the file's plain text under a Close button.
package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TbsFileInterfaceImpl {

    private static final TbsFileInterfaceImpl instance = new TbsFileInterfaceImpl();

    private ITbsReaderCallback callback;

    public static TbsFileInterfaceImpl getInstance() {
        return instance;
    }

    public void openFileReader(Context context, Bundle bundle, ITbsReaderCallback callback, FrameLayout parent) {
        this.callback = callback;
        String path = bundle.getString("filePath");
        TextView text = new TextView(context);
        try {
            text.setText(new String(Files.readAllBytes(Paths.get(path))));
        } catch (IOException e) {
            text.setText("Can't read " + path);
        }
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("typeId", 1);
            if (this.callback != null) {
                this.callback.onCallBackAction(7000, args, null);
            }
        });
        LinearLayout reader = new LinearLayout(context);
        reader.setOrientation(LinearLayout.VERTICAL);
        reader.addView(close);
        reader.addView(text);
        parent.addView(reader, FrameLayout.LayoutParams.MATCH_PARENT, bundle.getInt("set_content_view_height"));
    }

    public void closeFileReader() {
        callback = null;
    }
}
