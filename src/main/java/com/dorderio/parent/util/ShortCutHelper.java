/*
 * Queries, adds and removes home-screen shortcuts whose id and label are both the given name, with
 * the app icon. On Android 8.0 and above it goes through ShortcutManager. Below that it sends the
 * launcher's install and uninstall broadcasts, which may be ignored by a launcher that does not
 * handle them.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Collections;

/**
 * 桌面快捷方式（以名称为快捷方式ID，图标为应用图标）
 */
public class ShortCutHelper {
    private Context context;

    public ShortCutHelper(Context context) {
        this.context = context;
    }

    /**
     * 桌面上是否已有该名称的快捷方式（Android 8.0 以下无法查询，返回 false）
     */
    public boolean hasShortcut(String name) {
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm != null) {
                // Only pinned shortcuts are checked, so a shortcut the app has published but not
                // pinned is not counted.
                for (ShortcutInfo info : sm.getPinnedShortcuts()) {
                    if (info.getId().equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void addShortcut(String name, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            // When the launcher does not support pin requests, nothing happens and no error is
            // reported.
            if (sm != null && sm.isRequestPinShortcutSupported()) {
                ShortcutInfo info = new ShortcutInfo.Builder(context, name)
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(context, context.getApplicationInfo().icon))
                        .setIntent(intent)
                        .build();
                try {
                    // Asks the launcher to pin the shortcut. The user may decline, and null means
                    // no callback is sent after pinning.
                    sm.requestPinShortcut(info, null);
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                }
            }
        } else {
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            // Asks the launcher not to add a second shortcut with the same name.
            add.putExtra("duplicate", false);
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
            context.sendBroadcast(add);
        }
    }

    public void removeShortcut(String name, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm != null) {
                // Disables the shortcut by id rather than removing it. The intent argument is used
                // only by the broadcast branch.
                sm.disableShortcuts(Collections.singletonList(name));
            }
        } else {
            Intent remove = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            remove.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            remove.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            context.sendBroadcast(remove);
        }
    }
}
