package com.dorderio.parent.ui.contact;

import java.util.Date;

/**
 * A person in a friend-apply list, a role-apply list or the user finder: the sender's name, id,
 * sex and head, the text they sent and when (null where no time applies).
 */
public class FriendElement {
    private String name;
    private int id;
    private int sex;
    private int headId;
    private String headCode;
    private String content;
    /**
     * Null for finder results, which have no send time.
     */
    private Date applyTime;

    public FriendElement(String name, int id, int sex, int headId, String headCode, String content, Date applyTime) {
        this.name = name;
        this.id = id;
        this.sex = sex;
        this.headId = headId;
        this.headCode = headCode;
        // In the finder this is the department name; in role applies, the "申请加入" text built from
        // the role name and the message.
        this.content = content;
        this.applyTime = applyTime;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getSex() {
        return sex;
    }

    public int getHeadId() {
        return headId;
    }

    public String getContent() {
        return content;
    }

    public Date getApplyTime() {
        return applyTime;
    }
}
