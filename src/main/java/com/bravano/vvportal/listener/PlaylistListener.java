package com.bravano.vvportal.listener;

/** The host of a playlist. */
public interface PlaylistListener {

    /**
     * Asks the host to hide the playlist.
     */
    void closePlaylist();

    /** A lesson's row was tapped: play that lesson. */
    void onLessonClick(int lessonPos);
}
