/*
 * Stand-in for the hybrid-app engine's callback data types (the engine is not part of this project).
 */
package org.sytavik.wbpalmstar.engine.universalex;

public class EUExCallback {
    public static final int F_C_TEXT = 0;
    public static final int F_C_JSON = 1;
}
