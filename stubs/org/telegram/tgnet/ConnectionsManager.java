// Stand-in for the native connection layer, which is not rebuilt here. It opens no connections,
// so the log it keeps for any account is empty.
package org.telegram.tgnet;

public class ConnectionsManager {

    public static String native_getNetworkDiagnosticLog(int currentAccount, long userId) {
        return "";
    }
}
