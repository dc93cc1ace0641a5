package com.fensaria.muse;

import java.util.List;

public class Social {
    public static final String TAG = "Social";

    /**
     * 取得目前使用者社群的資料
     * @param callback : 回傳目前使用者的資料
     */
    public static void getCurrentUser(IGetCurrentUserCallback callback) {
    }

    /**
     * 取得某個特定 UserID 的社經資料
     * @param: userID : 其他人的 ID
     * @param: callback : 回傳該使用者的資料
     */
    public static void getUser(String userID, IGetUserCallback callback) {

    }

    /**
     * 取得特定多個使用者的社經資料
     * @param: userIDs : 其他人的 ID 清單
     * @param: callback : 回傳這些使用者的資料
     */
    public static void getUsers(List<String> userIDs, IGetUsersCallback callback) {

    }

    /**
     * 取得目前使用者的朋友清單
     * @param offset 
     * @param num
     * @param callback
     */
    public static void getFriends(String userId, int offset, int num,
            IGetFriendsCallback callback) {
    }

    /**
     * 回傳 目前使用者的資料
     */
    public interface IGetCurrentUserCallback
    {
        public void onComplete(SimpleResult simpleResult, User user);
    }
    /**
     * 回傳 特定使用者的資料
     */
    public interface IGetUserCallback
    {
        public void onComplete(SimpleResult simpleResult, User user);
    }
    /**
     * 回傳 特定多個使用者的資料
     */
    public interface IGetUsersCallback
    {
        public void onComplete(SimpleResult simpleResult, List<User> user);
    }

    /**
     * 回傳 所找尋的朋友資料
     */
    public interface IGetFriendsCallback {
        public void onComplete(SimpleResult simpleResult, List<User> friends,
                int offset, int num);
    }
}
