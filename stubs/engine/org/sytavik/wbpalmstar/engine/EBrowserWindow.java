/*
 * Stand-in for the hybrid-app engine's window that holds page views (the engine is not part of this
 * project); the plug-in only asks whether a page has one.
 */
package org.sytavik.wbpalmstar.engine;

public class EBrowserWindow {
}
