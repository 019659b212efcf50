// Stand-in for the pages' call library: the kinds and animations of an internal URL call.
package com.Renrivo.android.chayns.calls.action.general;

public class ShowInternalURL {

    public enum TYPE { WEB }

    public enum ANIMATION { NONE, BOTTOM }
}
