/*
 * Resolves user display data from the application's organization map: avatar bitmaps, avatar paths
 * usable as image URIs, single names and joined name lists. Every lookup goes through getUserMap,
 * which reads the "users" map first and the optional "friends" map second, both keyed by the user
 * ID as a string and holding per-user maps with "name", "sex" and "head_id" entries. Avatars come
 * from cached .timg files, users/selfHead/<userId> for the current user and users/head/<head_id>
 * for others, with bundled drawables chosen by sex as the fallback.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;

import java.io.File;
import java.util.HashMap;

public class UserHelper {
    /**
     * 获取网络用户头像
     *
     * @param userId
     * @param app
     * @param reqsW  请求的头像宽度，单位px，会缩放或截取合适的头像
     * @param reqsH  请求的头像高度，单位px，会缩放或截取合适的头像
     * @return 头像图片
     */
    public static Bitmap getUserHeader(int userId, MeansApplication app, int reqsW, int reqsH) {
        Bitmap header = null;
        try {
            // An unknown user leaves header null and ends on the default online_0 image below.
            HashMap<String, Object> user = getUserMap(app, userId + "");
            if (user != null) {
                String headFilePath = "";

                // The current user's avatar is cached under its own user ID; other users' under
                // their head_id.
                if (userId == app.getCurrentUser(false).getUser_id()) {
                    headFilePath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";//个人头像
                } else {
                    headFilePath = FileHelper.getCacheDir("users/head/") + user.get("head_id") + ".timg";//联系人等头像
                }
                File headFile = new File(headFilePath);
                // Existence is checked first so a missing cache file falls back to bundled
                // drawables instead of a failed decode.
                if (!headFile.exists()) {
                    // With no cached file, sex "0" picks online_0 and any other value online_1.
                    if (user.get("sex").toString().equals("0")) {
                        //默认头像
                        header = BitmapHelper.compressBitmap(app.getApplicationContext().getResources(), R.drawable.online_0, reqsW, reqsH);
                    } else {
                        header = BitmapHelper.compressBitmap(app.getApplicationContext().getResources(), R.drawable.online_1, reqsW, reqsH);
                    }
                } else {
                    header = BitmapHelper.compressBitmap(headFilePath, reqsW, reqsH);
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        // Covers an unknown user, a thrown lookup or a decode that yields null, so a bitmap is
        // still attempted from the default drawable.
        if (header == null) {
            header = BitmapHelper.compressBitmap(app.getApplicationContext().getResources(), R.drawable.online_0, reqsW, reqsH);
        }
        return header;
    }

    /**
     * 获取用户头像路径
     *
     * @param userId
     * @param app
     * @param pHeadId 用户不在通讯录中时使用的头像ID
     * @param pSex    用户不在通讯录中时使用的性别
     * @return 头像路径
     */
    public static String getUserHeadPath(Integer userId, MeansApplication app, String pHeadId, String pSex) {
        String result = null;
        boolean hasHead = false;
        try {
            HashMap<String, Object> user = getUserMap(app, userId.toString());
            if(user != null) {
                int headId = 0;
                String headIdStr = user.get("head_id").toString();
                // An empty head_id counts as 0, which means no custom avatar and skips the file
                // check.
                if (!TextUtils.isEmpty(headIdStr))
                    headId = Integer.parseInt(headIdStr);

                if (headId > 0) {
                    String headFilePath = "";
                    if (userId.intValue() == app.getCurrentUser(false).getUser_id().intValue()) {
                        headFilePath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";//个人头像
                    } else {
                        headFilePath = FileHelper.getCacheDir("users/head/") + user.get("head_id") + ".timg";//联系人等头像
                    }
                    File headFile = new File(headFilePath);
                    if (headFile.exists()) {
                        result = Uri.fromFile(headFile).toString();
                        hasHead = true;
                    }
                }
                if (!hasHead) {
                    int sex = Integer.parseInt(user.get("sex").toString());
                    if (sex == 0) {
                        result = "drawable://" + R.drawable.online_0;
                    } else {
                        result = "drawable://" + R.drawable.online_1;
                    }
                }
            }else{//先取传入的值
                // For a user outside the contacts the caller's pHeadId stands in for head_id; null
                // or "0" skips the file check, and the current user's file is still looked up
                // under the user ID.
                if(pHeadId != null && !pHeadId.equals("0")){
                    String headFilePath = "";
                    if (userId.intValue() == app.getCurrentUser(false).getUser_id().intValue()) {
                        headFilePath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";//个人头像
                    } else {
                        headFilePath = FileHelper.getCacheDir("users/head/") + pHeadId + ".timg";//联系人等头像
                    }
                    File headFile = new File(headFilePath);
                    if (headFile.exists()) {
                        result = Uri.fromFile(headFile).toString();
                        hasHead = true;
                    }

                }
                if (!hasHead) {
                    if (pSex != null && pSex.toString().equals("1")) {
                        result = "drawable://" + R.drawable.online_1;
                        hasHead = true;
                    }
                }
                if (!hasHead) {
                    //没有本地缓存的头像，直接使用默认图像
                    result = "drawable://" + R.drawable.online_0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取用户头像路径
     *
     * @param userId
     * @param app
     * @return 头像路径
     */
    public static String getUserHeadPath(Integer userId, MeansApplication app) {
        // Passes no fallback head ID or sex, so a user outside the contacts gets online_0.
        return getUserHeadPath(userId, app, null, null);
    }

    public static String getUserNameById(Integer id, Context context, String giveName) {
        String result = null;
        // A null id gives null; otherwise the result is a string, empty when the user is neither
        // the current user, a contact nor given a fallback name, or when the lookup throws.
        if (id == null) return null;
        result = "";

        try {
            // The current user's name comes from the current-user record, not the contacts map.
            if (id.intValue() == Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue())//自己
            {
                result = Utility.GetApplication(context).getCurrentUser(false).getName();
            } else {
                HashMap<String, Object> user = getUserMap(Utility.GetApplication(context), id.toString());
                if (user != null) {
                    result = user.get("name").toString();
                } else if (giveName != null) {
                    result = giveName;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 根据用户ID串得到用户名字串
     *
     * @param ids
     * @param context
     * @param noSelf      是否去掉自己id所对应的用户名
     * @param specialSelf 是否特殊处理自己
     * @return
     */
    public static String getUserNamesByIds(String ids, Context context, boolean noSelf, boolean specialSelf) {
        // Splits on commas; empty pieces, as in "3,,5", are skipped by the array overload. ids
        // must not be null, since split runs outside any catch.
        return getUserNamesByIds(ids.split(","), context, noSelf, specialSelf);
    }

    /**
     * 根据ID串数组得到用户名字串
     *
     * @param idArray
     * @param context
     * @param noSelf      是否去掉自己id所对应的用户名
     * @param specialSelf 是否特殊处理自己
     * @return
     */
    public static String getUserNamesByIds(String[] idArray, Context context, boolean noSelf, boolean specialSelf) {
        String result = "";

        try {
            // Returns an empty string when the organization map holds no users.
            HashMap<String, Object> users = (HashMap<String, Object>) Utility.GetApplication(context).getOrg().get("users");
            HashMap<String, Object> friends = null;
            if (Utility.GetApplication(context).getOrg().containsKey("friends")) {
                friends = (HashMap<String, Object>) Utility.GetApplication(context).getOrg().get("friends");
            }
            Local_user cu = Utility.GetApplication(context).getCurrentUser(false);
            if (users != null) {
                for (String id : idArray) {
                    // Each found name is prefixed with 、 and the leading one is cut off at the
                    // end. Example: ids 3 and 5 where 3 is the current user and specialSelf is
                    // true give 您、 followed by user 5's name; with noSelf true only user 5's name
                    // remains.
                    if (TextUtils.isEmpty(id)) continue;

                    // IDs must parse as integers; a non-numeric one throws, which ends the loop
                    // and the catch returns the text built so far.
                    if (Integer.parseInt(id) == cu.getUser_id()) {
                        if (!noSelf) {
                            if (specialSelf) {
                                result += "、您";
                            } else {
                                HashMap<String, Object> user = null;
                                if (users.containsKey(id)) {
                                    user = (HashMap<String, Object>) users.get(id);
                                } else if (friends != null && friends.containsKey(id)) {
                                    user = (HashMap<String, Object>) friends.get(id);
                                }
                                result += "、" + user.get("name");
                            }
                        }
                    } else if (users.containsKey(id) || (friends != null && friends.containsKey(id))) {
                        HashMap<String, Object> user = null;
                        if (users.containsKey(id)) {
                            user = (HashMap<String, Object>) users.get(id);
                        } else if (friends != null && friends.containsKey(id)) {
                            user = (HashMap<String, Object>) friends.get(id);
                        }
                        result += "、" + user.get("name");
                    }
                }
                if (!result.equals("")) result = result.substring(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the ID is in neither map; the organization map must contain "users", since
     * its absence throws here and nothing in this method catches it.
     */
    public static HashMap<String, Object> getUserMap(MeansApplication app, String userId) {
        HashMap<String, Object> user = null;
        HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
        if (users.containsKey(userId)) {
            user = (HashMap<String, Object>) users.get(userId);
        } else if (app.getOrg().containsKey("friends")) {
            HashMap<String, Object> friends = (HashMap<String, Object>) app.getOrg().get("friends");
            user = (HashMap<String, Object>) friends.get(userId);
        }
        return user;
    }
}
