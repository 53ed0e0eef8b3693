/*
 * Wraps a bottom list sheet with two share-target rows, and passes the tapped row's position
 * straight through as the scene number. build() must run before show(), because only build() sets
 * the row height and corner radius, adds the rows and attaches the click handler.
 */
package com.welrarix.xingyao;

import android.content.Context;

/**
 * 微信分享场景选择：好友(0)、朋友圈(1)
 */
public class DialogHelper {

    public interface SceneSelectListener {
        void onSceneSelected(int scene);
    }

    public static class DialogBuilder {
        private final BottomSheetListDialog.Builder builder;
        private SceneSelectListener listener;

        public DialogBuilder(Context context) {
            builder = new BottomSheetListDialog.Builder(context);
        }

        public DialogBuilder setOnSceneSelectListener(SceneSelectListener listener) {
            this.listener = listener;
            return this;
        }

        public DialogBuilder build() {
            builder.setItemHeight(55);
            builder.setCornerRadius(6.0F);
            builder.addItem("微信好友");
            builder.addItem("朋友圈");
            // The listener field is read at click time, so a listener set after build() still
            // takes effect. With no listener set, taps are ignored.
            builder.setOnItemClickListener((position, item) -> {
                if (listener != null) {
                    listener.onSceneSelected(position);
                }
            });
            return this;
        }

        public void show() {
            builder.show();
        }
    }
}
