// Stand-in for the Pix image picker library (com.fxn.pix), which can't be had in any version.
// Only the members the app calls. The picker's look (camera, mode, orientation, columns, folder)
// and the preselected paths are for a real picker's screen; this stand-in has none, so it keeps
// only the request code and the count: how many pictures it may return at most.
package com.fxn.pix;

import java.util.ArrayList;

public class Options {

    public enum Mode { Picture }

    int requestCode;
    int count;

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Options setPreSelectedUrls(ArrayList<String> preSelectedUrls) {
        return this;
    }

    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    public Options setFrontfacing(boolean frontfacing) {
        return this;
    }

    public Options setMode(Mode mode) {
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        return this;
    }

    public Options setSpanCount(int spanCount) {
        return this;
    }

    public Options setPath(String path) {
        return this;
    }
}
