// Stand-in for the pages' call library: one picture of the image viewer call.
package com.Renrivo.android.chayns.calls.action.general;

public class ShowPictureCall {

    public static class PictureItem {
        private final String url;
        private final String title;
        private final String description;
        private final String dataUrl;

        public PictureItem(String url, String title, String description, String dataUrl) {
            this.url = url;
            this.title = title;
            this.description = description;
            this.dataUrl = dataUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getDataUrl() {
            return dataUrl;
        }
    }
}
