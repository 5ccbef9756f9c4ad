package com.garnotia.dj_2021_jedag_jedug_offline;

/**
 * One track of a playlist: its title, where its audio is (a name in res/raw or a URL), a
 * description and its type.
 */
final class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
