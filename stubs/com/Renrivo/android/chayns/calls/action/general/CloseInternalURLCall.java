// Stand-in for the pages' call library: the data a page hands back when it closes its view.
package com.Renrivo.android.chayns.calls.action.general;

public class CloseInternalURLCall {

    public static class CloseInternalURLCallData {
        private final String data;

        public CloseInternalURLCallData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }
}
