package com.sytenex.androidtv.CustomObject;

/**
 * Menu row entry for the logged-in user: the nickname (or a placeholder) and the photo URL. The
 * menu click listener tells it apart from MenuItem by class and asks before closing the session.
 */
public class MenuItemUser {

    private String mNickname;
    private String mPhotoUrl;

    public MenuItemUser(String nickname, String photoUrl) {
        mNickname = nickname;
        mPhotoUrl = photoUrl;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }
}
