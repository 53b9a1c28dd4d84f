/*
 * Checks PreviewActivity through the reader stub: the file's text must land in the content view,
 * and only the reader's close action may finish the activity, after which pausing must empty the
 * content and leave the reader's callback cleared.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;

import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void showsFileTextInContent() throws Exception {
        File file = File.createTempFile("preview", ".txt");
        Files.write(file.toPath(), "Hello, preview".getBytes());
        PreviewActivity activity = PreviewExample.open(file.getPath()).get();
        assertTrue(PreviewExample.text(activity.findViewById(R.id.content)).contains("Hello, preview"));
    }

    @Test
    public void onlyCloseFinishesAndFinishingReleasesReader() throws Exception {
        ActivityController<PreviewActivity> controller = PreviewExample.open("missing.txt");
        ViewGroup content = controller.get().findViewById(R.id.content);
        // Reads the stub's private callback by reflection so the test can send reader actions
        // straight to the activity.
        Field field = TbsFileInterfaceImpl.class.getDeclaredField("callback");
        field.setAccessible(true);
        ITbsReaderCallback callback = (ITbsReaderCallback) field.get(TbsFileInterfaceImpl.getInstance());
        Bundle close = new Bundle();
        close.putInt("typeId", 1);
        // Action 7001 with typeId 1, action 7000 with an empty bundle, and action 7000 with a null
        // bundle must all leave the activity running.
        callback.onCallBackAction(7001, close, null);
        callback.onCallBackAction(7000, new Bundle(), null);
        callback.onCallBackAction(7000, null, null);
        assertFalse(controller.get().isFinishing());

        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        // The stub's Close button, the first child of the reader layout, sends 7000 with typeId 1,
        // and that alone must finish the activity.
        assertTrue(controller.get().isFinishing());
        // Pausing a finishing activity must remove the reader view and leave the stub's callback
        // null.
        controller.pause();
        assertEquals(0, content.getChildCount());
        assertNull(field.get(TbsFileInterfaceImpl.getInstance()));
    }
}
