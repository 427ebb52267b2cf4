/*
 * Stand-in for the hybrid-app engine's plug-in base class (the engine is not part of this project).
 * It keeps each callback for the caller and prints it as one line: name(opCode,dataType,data).
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    /** Every callback and widget close, in the order they happened. */
    public static final List<String> CALLBACKS = Collections.synchronizedList(new ArrayList<String>());

    protected Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView browserView) {
        mContext = context;
        mBrwView = browserView;
        EUExUtil.init(context);
    }

    public void jsCallback(String name, int opCode, int dataType, String data) {
        record(name + "(" + opCode + "," + dataType + "," + data + ")");
    }

    public void finishWidget(String resultInfo, String appId, boolean animation) {
        record("finishWidget(" + appId + ") widget closed");
    }

    private static void record(String line) {
        CALLBACKS.add(line);
        System.out.println(line);
    }

    protected abstract boolean clean();
}
