/*
 * Declares each bottom sheet menu entry as a constant holding a title string resource, an icon
 * drawable resource, an order number and a group number, all read through plain getters. Order
 * numbers rise strictly in declaration order, so sorting by order keeps the declared sequence.
 * Each group's entries are declared together, groups 0 to 6 in turn, 48 entries in all.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import com.netease.cloudmusic.coolpad.R;

/**
 * The entries a bottom sheet menu can hold: each gives its title, icon, place in the menu (order:
 * sheets list their entries by it) and group (0 song, 1 local grouping, 2 program, 3 radio, 4 MV,
 * 5 my music playlist, 6 followed user).
 */
public enum MusicAction {
    /**
     * Group 0 holds 24 entries, with orders 10 to 240 in steps of 10.
     */
    ADD_NEXT_PLAY(R.string.menu_add_next_play, R.drawable.menu_icn_add_next_play, 10, 0),
    Sub(R.string.menu_sub, R.drawable.menu_icn_sub, 20, 0),
    Download_Music(R.string.menu_download_music, R.drawable.menu_icn_download_music, 30, 0),
    Ring(R.string.menu_ring, R.drawable.menu_icn_ring, 40, 0),
    ColorRing(R.string.menu_color_ring, R.drawable.menu_icn_color_ring, 50, 0),
    Comment_Music(R.string.comment, R.drawable.menu_icn_comment_music, 60, 0),
    Share(R.string.share, R.drawable.menu_icn_share, 70, 0),
    Delete(R.string.delete, R.drawable.menu_icn_delete, 80, 0),
    Artist(R.string.artist, R.drawable.menu_icn_artist, 90, 0),
    Album(R.string.album, R.drawable.menu_icn_album, 100, 0),
    Mv(R.string.menu_mv, R.drawable.menu_icn_mv, 110, 0),
    Quality(R.string.menu_quality, R.drawable.menu_icn_quality, 120, 0),
    UpgradeQuality(R.string.menu_upgrade_quality, R.drawable.menu_icn_upgrade_quality, 130, 0),
    CloseOnTime(R.string.menu_close_on_time, R.drawable.menu_icn_close_on_time, 140, 0),
    SimilarRcmd(R.string.menu_similar_rcmd, R.drawable.menu_icn_similar_rcmd, 150, 0),
    INTO_VEHICLE_FM(R.string.menu_into_vehicle_fm, R.drawable.menu_icn_into_vehicle_fm, 160, 0),
    Reward(R.string.menu_reward, R.drawable.menu_icn_reward, 170, 0),
    REPORT(R.string.menu_report, R.drawable.menu_icn_report, 180, 0),
    CheckMusicInfo(R.string.menu_check_music_info, R.drawable.menu_icn_check_music_info, 190, 0),
    RestoreMusicInfo(R.string.menu_restore_music_info, R.drawable.menu_icn_restore_music_info, 200, 0),
    Restore(R.string.menu_restore, R.drawable.menu_icn_restore, 210, 0),
    UploadToCloudDisk(R.string.menu_upload_to_cloud_disk, R.drawable.menu_icn_upload_to_cloud_disk, 220, 0),
    UploadListToCloudDisk(R.string.menu_upload_list_to_cloud_disk, R.drawable.menu_icn_upload_list_to_cloud_disk, 230, 0),
    Day_Dislike(R.string.menu_day_dislike, R.drawable.menu_icn_day_dislike, 240, 0),
    /**
     * Group 1 has three entries at 250 to 270. LocalDelete reuses the shared delete title and
     * tells itself apart by its own icon.
     */
    LocalPlay(R.string.menu_local_play, R.drawable.menu_icn_local_play, 250, 1),
    LocalAddToPlayList(R.string.menu_local_add_to_play_list, R.drawable.menu_icn_local_add_to_play_list, 260, 1),
    LocalDelete(R.string.delete, R.drawable.menu_icn_local_delete, 270, 1),
    /**
     * Group 2 has eight entries at 280 to 350. Its share and comment titles are the same strings
     * as the song entries', so only the icon, order and group differ.
     */
    Program_Share(R.string.share, R.drawable.menu_icn_program_share, 280, 2),
    Program_Comment(R.string.comment, R.drawable.menu_icn_program_comment, 290, 2),
    Program_Reward(R.string.menu_program_reward, R.drawable.menu_icn_program_reward, 300, 2),
    Program_DOWNLOAD(R.string.menu_program_download, R.drawable.menu_icn_program_download, 310, 2),
    Program_UPLOAD(R.string.menu_program_upload, R.drawable.menu_icn_program_upload, 320, 2),
    Program_RINGTONE(R.string.menu_program_ringtone, R.drawable.menu_icn_program_ringtone, 330, 2),
    Program_Edit(R.string.menu_program_edit, R.drawable.menu_icn_program_edit, 340, 2),
    Program_Delete(R.string.delete, R.drawable.menu_icn_program_delete, 350, 2),
    /**
     * Group 3 has two entries, at 360 and 370.
     */
    Radio_RECORD(R.string.menu_radio_record, R.drawable.menu_icn_radio_record, 360, 3),
    Radio_DELETE(R.string.menu_radio_delete, R.drawable.menu_icn_radio_delete, 370, 3),
    /**
     * Group 4 has three entries at 380 to 400, reusing the share, artist and delete titles.
     */
    MV_SHARE(R.string.share, R.drawable.menu_icn_mv_share, 380, 4),
    MV_ARTIST(R.string.artist, R.drawable.menu_icn_mv_artist, 390, 4),
    MV_DELETE(R.string.delete, R.drawable.menu_icn_mv_delete, 400, 4),
    /**
     * Group 5 has six entries at 410 to 450.
     */
    MY_MUSIC_CREATED_PLAYLIST_NEW(R.string.menu_my_music_created_playlist_new, R.drawable.menu_icn_my_music_created_playlist_new, 410, 5),
    MY_MUSIC_MANAGE_PLAYLIST(R.string.menu_my_music_manage_playlist, R.drawable.menu_icn_my_music_manage_playlist, 420, 5),
    /**
     * 425 falls between its neighbours' 420 and 430, so sorting by order places this entry between
     * them.
     */
    MY_MUSIC_IMPORT_PLAYLIST(R.string.menu_my_music_import_playlist, R.drawable.menu_icn_my_music_import_playlist, 425, 5),
    MY_MUSIC_EDIT(R.string.menu_my_music_edit, R.drawable.menu_icn_my_music_edit, 430, 5),
    MY_MUSIC_DOWNLOAD(R.string.menu_my_music_download, R.drawable.menu_icn_my_music_download, 440, 5),
    MY_MUSIC_DELETE(R.string.delete, R.drawable.menu_icn_my_music_delete, 450, 5),
    /**
     * Group 6 ends the list with the two highest orders, 460 and 470.
     */
    FOLLOWED_MSG(R.string.menu_followed_msg, R.drawable.menu_icn_followed_msg, 460, 6),
    FOLLOWED_ALIAS(R.string.menu_followed_alias, R.drawable.menu_icn_followed_alias, 470, 6);

    private final int titleRes;
    private final int iconRes;
    /**
     * Order ranks an entry against all entries, not only those in its group.
     */
    private final int order;
    private final int group;

    /**
     * Values are stored as given, with no check for duplicates; every order number in the shown
     * entries is different.
     */
    MusicAction(int titleRes, int iconRes, int order, int group) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.order = order;
        this.group = group;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getOrder() {
        return order;
    }

    public int getGroup() {
        return group;
    }
}
