// Stand-in for the TBS file reader SDK's callback, which can't be had here.
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {

    void onCallBackAction(Integer actionId, Object args, Object result);
}
