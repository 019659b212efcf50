// Stand-in for the app API's models: the kinds of tapp.
package com.Renrivo.android.chayns.api.models;

public class Tapp {

    public enum TAPP_TYPE { URL, ALBUM }
}
