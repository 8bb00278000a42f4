/*
 * Reuses the department selector for the org's roles: checkType makes role elements tickable, and
 * loadElements adds one element per role in HashMap key order, ticked when its id is in ids.
 */
package com.dorderio.parent.ui.contact;

import java.util.HashMap;

/**
 * 选择角色: the org's roles with a tick each; extras and result as in SelectDepActivity.
 */
public class SelectRoleActivity extends SelectDepActivity {
    @Override
    protected String checkType() {
        return "role";
    }

    @Override
    protected void loadElements() throws Exception {
        HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
        for (String roleId : roles.keySet()) {
            HashMap<String, Object> role = (HashMap<String, Object>) roles.get(roleId);
            Element el = new Element(Integer.parseInt(roleId), role.get("name").toString(), "role");
            el.setIsChecked(ids.contains(roleId));
            elements.add(el);
        }
    }
}
