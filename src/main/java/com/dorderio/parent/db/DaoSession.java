/*
 * Groups thirteen greenDAO data-access objects over one SQLite database so that they share a
 * single session and its identity-scope setting. The constructor copies each DAO's configuration
 * from the supplied map and gives each copy an identity scope of the requested type. It then
 * builds each DAO on its copy and registers it under its entity class, so generic session calls on
 * an entity reach the matching DAO. The typed getters hand out those same DAO instances for the
 * life of the session, and clear() empties every cached entity scope at once without touching
 * table rows.
 */
package com.dorderio.parent.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configurations taken from the constructor's map; each holds the
     * identity scope that its DAO uses and that clear() empties.
     */
    private final DaoConfig local_userDaoConfig;
    private final DaoConfig local_settingDaoConfig;
    private final DaoConfig sys_orgDaoConfig;
    private final DaoConfig sys_userDaoConfig;
    private final DaoConfig msg_groupDaoConfig;
    private final DaoConfig msgDaoConfig;
    private final DaoConfig msg_readDaoConfig;
    private final DaoConfig taskDaoConfig;
    private final DaoConfig task_receiveDaoConfig;
    private final DaoConfig task_discussDaoConfig;
    private final DaoConfig noticeDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig file_recordDaoConfig;

    /**
     * Built once in the constructor from the matching config copy and this session; the getters
     * below return these same instances.
     */
    private final Local_userDao local_userDao;
    private final Local_settingDao local_settingDao;
    private final Sys_orgDao sys_orgDao;
    private final Sys_userDao sys_userDao;
    private final Msg_groupDao msg_groupDao;
    private final MsgDao msgDao;
    private final Msg_readDao msg_readDao;
    private final TaskDao taskDao;
    private final Task_receiveDao task_receiveDao;
    private final Task_discussDao task_discussDao;
    private final NoticeDao noticeDao;
    private final AttachmentDao attachmentDao;
    private final File_recordDao file_recordDao;

    /**
     * The map must hold an entry for each of the thirteen DAO classes used below; a missing key
     * makes get return null, and the following clone() throws NullPointerException before any DAO
     * exists.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope sets up the scope on this session's own copy, so the
        // config objects in the caller's map are not the ones given a scope here.
        local_userDaoConfig = daoConfigMap.get(Local_userDao.class).clone();
        local_userDaoConfig.initIdentityScope(type);

        local_settingDaoConfig = daoConfigMap.get(Local_settingDao.class).clone();
        local_settingDaoConfig.initIdentityScope(type);

        sys_orgDaoConfig = daoConfigMap.get(Sys_orgDao.class).clone();
        sys_orgDaoConfig.initIdentityScope(type);

        sys_userDaoConfig = daoConfigMap.get(Sys_userDao.class).clone();
        sys_userDaoConfig.initIdentityScope(type);

        msg_groupDaoConfig = daoConfigMap.get(Msg_groupDao.class).clone();
        msg_groupDaoConfig.initIdentityScope(type);

        msgDaoConfig = daoConfigMap.get(MsgDao.class).clone();
        msgDaoConfig.initIdentityScope(type);

        msg_readDaoConfig = daoConfigMap.get(Msg_readDao.class).clone();
        msg_readDaoConfig.initIdentityScope(type);

        taskDaoConfig = daoConfigMap.get(TaskDao.class).clone();
        taskDaoConfig.initIdentityScope(type);

        task_receiveDaoConfig = daoConfigMap.get(Task_receiveDao.class).clone();
        task_receiveDaoConfig.initIdentityScope(type);

        task_discussDaoConfig = daoConfigMap.get(Task_discussDao.class).clone();
        task_discussDaoConfig.initIdentityScope(type);

        noticeDaoConfig = daoConfigMap.get(NoticeDao.class).clone();
        noticeDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        file_recordDaoConfig = daoConfigMap.get(File_recordDao.class).clone();
        file_recordDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config has its identity scope, because each DAO is
        // handed its config and this session at construction.
        local_userDao = new Local_userDao(local_userDaoConfig, this);
        local_settingDao = new Local_settingDao(local_settingDaoConfig, this);
        sys_orgDao = new Sys_orgDao(sys_orgDaoConfig, this);
        sys_userDao = new Sys_userDao(sys_userDaoConfig, this);
        msg_groupDao = new Msg_groupDao(msg_groupDaoConfig, this);
        msgDao = new MsgDao(msgDaoConfig, this);
        msg_readDao = new Msg_readDao(msg_readDaoConfig, this);
        taskDao = new TaskDao(taskDaoConfig, this);
        task_receiveDao = new Task_receiveDao(task_receiveDaoConfig, this);
        task_discussDao = new Task_discussDao(task_discussDaoConfig, this);
        noticeDao = new NoticeDao(noticeDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        file_recordDao = new File_recordDao(file_recordDaoConfig, this);

        // Registering by entity class lets the generic AbstractDaoSession methods, such as insert
        // or load given an entity type, route to the right DAO; an entity class not registered
        // here has no DAO in this session.
        registerDao(Local_user.class, local_userDao);
        registerDao(Local_setting.class, local_settingDao);
        registerDao(Sys_org.class, sys_orgDao);
        registerDao(Sys_user.class, sys_userDao);
        registerDao(Msg_group.class, msg_groupDao);
        registerDao(Msg.class, msgDao);
        registerDao(Msg_read.class, msg_readDao);
        registerDao(Task.class, taskDao);
        registerDao(Task_receive.class, task_receiveDao);
        registerDao(Task_discuss.class, task_discussDao);
        registerDao(Notice.class, noticeDao);
        registerDao(Attachment.class, attachmentDao);
        registerDao(File_record.class, file_recordDao);
    }
    
    /**
     * Empties the identity-scope cache of each of the thirteen configs, so later loads go back to
     * the database instead of returning cached objects; no table rows are deleted.
     */
    public void clear() {
        local_userDaoConfig.getIdentityScope().clear();
        local_settingDaoConfig.getIdentityScope().clear();
        sys_orgDaoConfig.getIdentityScope().clear();
        sys_userDaoConfig.getIdentityScope().clear();
        msg_groupDaoConfig.getIdentityScope().clear();
        msgDaoConfig.getIdentityScope().clear();
        msg_readDaoConfig.getIdentityScope().clear();
        taskDaoConfig.getIdentityScope().clear();
        task_receiveDaoConfig.getIdentityScope().clear();
        task_discussDaoConfig.getIdentityScope().clear();
        noticeDaoConfig.getIdentityScope().clear();
        attachmentDaoConfig.getIdentityScope().clear();
        file_recordDaoConfig.getIdentityScope().clear();
    }

    /**
     * Like every getter after it, returns the instance made in the constructor, so repeated calls
     * share one DAO and its identity scope.
     */
    public Local_userDao getLocal_userDao() {
        return local_userDao;
    }

    public Local_settingDao getLocal_settingDao() {
        return local_settingDao;
    }

    public Sys_orgDao getSys_orgDao() {
        return sys_orgDao;
    }

    public Sys_userDao getSys_userDao() {
        return sys_userDao;
    }

    public Msg_groupDao getMsg_groupDao() {
        return msg_groupDao;
    }

    public MsgDao getMsgDao() {
        return msgDao;
    }

    public Msg_readDao getMsg_readDao() {
        return msg_readDao;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public Task_receiveDao getTask_receiveDao() {
        return task_receiveDao;
    }

    public Task_discussDao getTask_discussDao() {
        return task_discussDao;
    }

    public NoticeDao getNoticeDao() {
        return noticeDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public File_recordDao getFile_recordDao() {
        return file_recordDao;
    }

}
