/*
 * Stand-in for the hybrid-app engine's data helper (the engine is not part of this project).
 */
package org.sytavik.wbpalmstar.engine;

import com.google.gson.Gson;

public class DataHelper {
    public static Gson gson = new Gson();
}
