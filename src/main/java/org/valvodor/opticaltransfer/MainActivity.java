/*
 * Hosts the Capacitor web app, registering the file-saver plugin before super.onCreate builds the
 * bridge.
 */
package org.valvodor.opticaltransfer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeFileSaverPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
