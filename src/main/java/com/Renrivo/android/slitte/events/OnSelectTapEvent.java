package com.Renrivo.android.slitte.events;

/**
 * Selects a tab by its tapp id, name, show name (text) or position, with params for its address.
 */
public class OnSelectTapEvent {

    public enum TapEventType {
        TAPPID, NAME, TEXT, POSITION
    }

    /**
     * An Integer for TAPPID and POSITION, a String for NAME and TEXT.
     */
    private final Object value;
    private final String params;
    private final TapEventType type;

    public OnSelectTapEvent(int value, String params, TapEventType type, boolean fromShortcut) {
        this((Object) value, params, type);
    }

    public OnSelectTapEvent(String value, String params, TapEventType type) {
        this((Object) value, params, type);
    }

    /**
     * Boxing happens here so SlitteActivity can compare keys with equals.
     */
    private OnSelectTapEvent(Object value, String params, TapEventType type) {
        this.value = value;
        this.params = params;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public String getParams() {
        return params;
    }

    public TapEventType getType() {
        return type;
    }
}
