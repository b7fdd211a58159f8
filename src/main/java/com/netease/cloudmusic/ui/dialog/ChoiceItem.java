/*
 * Holds one list row's data, filled in only through ArtistItemBuilder, since no field has a setter
 * except disabled. Fields left unset stay null, and a new row is enabled.
 */
package com.netease.cloudmusic.ui.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One row of a choice list dialog: a title, and optionally a cover image (by URL) or an icon, a
 * hint on the right, and a disabled state.
 */
public class ChoiceItem {
    private CharSequence title;
    private String coverUrl;
    private Drawable icon;
    private CharSequence hint;
    private boolean disabled;

    public CharSequence getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getHint() {
        return hint;
    }

    /**
     * Stored as disabled so that a fresh item, with the field false, starts enabled.
     */
    public boolean isEnabled() {
        return !disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Builds a row; an artist row is a name with the artist's picture. */
    public static class ArtistItemBuilder {
        private final Context context;
        /**
         * Built in place: build() returns this same object every time, so calls made after build()
         * still change the returned row.
         */
        private final ChoiceItem item = new ChoiceItem();

        public ArtistItemBuilder(Context context) {
            this.context = context;
        }

        public ArtistItemBuilder setTitle(CharSequence title) {
            item.title = title;
            return this;
        }

        /**
         * Reads the string at once, through the builder's context.
         */
        public ArtistItemBuilder setTitleRes(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        /**
         * setName and text are other names for setTitle, as setImage and imageUrl are for
         * setImageUrl; each overwrites the same field.
         */
        public ArtistItemBuilder setName(String name) {
            return setTitle(name);
        }

        public ArtistItemBuilder text(CharSequence text) {
            return setTitle(text);
        }

        public ArtistItemBuilder setImageUrl(String url) {
            item.coverUrl = url;
            return this;
        }

        public ArtistItemBuilder setImage(String url) {
            return setImageUrl(url);
        }

        public ArtistItemBuilder imageUrl(String url) {
            return setImageUrl(url);
        }

        public ArtistItemBuilder setIcon(int iconRes) {
            // A resource id of 0 clears the icon instead of loading a drawable.
            item.icon = iconRes == 0 ? null : context.getResources().getDrawable(iconRes);
            return this;
        }

        public ArtistItemBuilder setHint(CharSequence hint) {
            item.hint = hint;
            return this;
        }

        public ChoiceItem build() {
            return item;
        }
    }
}
