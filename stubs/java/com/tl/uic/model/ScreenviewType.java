// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.ScreenviewType (not served here): a screen shown (LOAD) or left (UNLOAD).
package com.tl.uic.model;

public enum ScreenviewType {
    LOAD,
    UNLOAD
}
