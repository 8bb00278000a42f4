/*
 * Plain mutable bean with no logic of its own. One block of reference-typed fields is filled by
 * the all-arguments constructor or by setters. A second group, from groups onward, plus serverUrl,
 * sessionId and encryptPassword, is set by no constructor and is reached only through setters or
 * the public fields groups and settings. Nothing is validated or copied, so every getter returns
 * exactly what was last stored, including null.
 */
package com.dorderio.parent.db;

import com.dorderio.parent.im.model.Group;

import java.util.Date;
import java.util.HashMap;

/**
 * local_user
 */
public class Local_user {

    /**
     * Every field in this block is a reference type, so any of them can be null; the Integer ones
     * stay null until set, unlike the primitive int fields further down, which start at 0.
     */
    private String id;
    private Integer user_id;
    private String name;
    private String password;
    private String user_code;
    private String mobile;
    private String serverUrl;
    private Integer sex;
    private String motto;
    private Integer head_id;
    private String sessionId;
    private String encryptPassword;
    private String loginname;
    private String email;
    private Integer status;
    private Integer org_id;
    private String org_code;
    private String org_name;
    private String loginmode;
    private Integer autologin;
    private Date lastlogintime;
    private Date org_lastupdatetime;
    private Integer disable_chat;
    private Integer only_app_center;
    private String logo_image;
    private String launch_image;
    private Integer allow_add_friend;
    private String user_cell_left_info;
    private String user_cell_right_info;
    private String user_cell_bottom_info;
    private Integer show_type_in_role_list;
    private Integer show_description_in_role_list;
    private Integer disable_work_circle;
    private String work_circle_title;
    private Integer disable_address_book;
    private Integer disable_app_center;
    private Integer disable_taskmsg;
    private String app_center_title;
    private String app_center_url;
    private String client_view_title_bgcolor;
    private String client_button_bgcolor;
    private Integer show_app_center_banner;
    private Integer app_center_banner_height;
    private Integer newTaskMsgCount;
    private String banners;
    private Integer disable_chpwd;
    private Integer hide_about;
    private Integer disable_msg_center;
    private Integer appcenter_netdisk;
    private Integer bottom_mail;

    /**
     * Leaves every reference field null and every primitive field (timeDiff and the create and
     * look flags) at zero.
     */
    public Local_user() {
    }

    /**
     * Sets only id; all other fields keep the same defaults as with the no-argument constructor.
     */
    public Local_user(String id) {
        this.id = id;
    }

    /**
     * Positional and long: the parameter order differs from the field declaration order (loginname
     * and password come after user_code here, while password is declared before user_code), and
     * many neighbouring parameters share the type String or Integer, so swapped arguments compile
     * and silently land in the wrong fields. It sets all 47 fields of the block above except
     * serverUrl, sessionId and encryptPassword, and none of the fields from groups onward.
     */
    public Local_user(String id, Integer user_id, String name, String user_code,
    		String loginname, String password, String mobile, String loginmode,
			String email, String motto, Integer sex, Integer head_id,
			Integer org_id, String org_code, String org_name, Integer status,
			Integer autologin, Date lastlogintime, Date org_lastupdatetime,
			Integer disable_chat, Integer only_app_center, String logo_image,
			String launch_image, Integer allow_add_friend,
			String user_cell_left_info, String user_cell_right_info,
			String user_cell_bottom_info, Integer show_type_in_role_list,
			Integer show_description_in_role_list, Integer disable_work_circle,
			String work_circle_title, Integer disable_address_book,
			Integer disable_app_center, Integer disable_taskmsg,
			String app_center_title, String app_center_url,
			String client_view_title_bgcolor, String client_button_bgcolor,
			Integer show_app_center_banner, Integer app_center_banner_height,
			Integer newTaskMsgCount, String banners, Integer disable_chpwd,
			Integer hide_about, Integer disable_msg_center,
			Integer appcenter_netdisk, Integer bottom_mail) {
        this.id = id;
        this.user_id = user_id;
        this.name = name;
        this.user_code = user_code;
        this.loginname = loginname;
        this.password = password;
        this.mobile = mobile;
        this.loginmode = loginmode;
        
        this.email = email;
        this.motto = motto;
        this.sex = sex;
        this.head_id = head_id;
    	this.org_id = org_id;
    	this.org_code = org_code;
    	this.org_name = org_name;
    	this.status = status;
        
        this.autologin = autologin;
        this.lastlogintime = lastlogintime;
        this.org_lastupdatetime = org_lastupdatetime;
        
        this.disable_chat = disable_chat;
        this.only_app_center = only_app_center;
        
        this.logo_image = logo_image;
        this.launch_image = launch_image;
        
        this.allow_add_friend = allow_add_friend;
        this.user_cell_left_info = user_cell_left_info;
        this.user_cell_right_info = user_cell_right_info;
        this.user_cell_bottom_info = user_cell_bottom_info;
        this.show_type_in_role_list = show_type_in_role_list;
        this.show_description_in_role_list = show_description_in_role_list;
        this.disable_work_circle = disable_work_circle;
        this.work_circle_title = work_circle_title;
        this.disable_address_book = disable_address_book;
        this.disable_app_center = disable_app_center;
        this.disable_taskmsg = disable_taskmsg;
        this.app_center_title = app_center_title;
        this.app_center_url = app_center_url;
        this.client_view_title_bgcolor = client_view_title_bgcolor;
        this.client_button_bgcolor = client_button_bgcolor;
        this.show_app_center_banner = show_app_center_banner;
        this.app_center_banner_height = app_center_banner_height;
        
        this.newTaskMsgCount = newTaskMsgCount;
        this.banners = banners;
        
        this.disable_chpwd = disable_chpwd;
        this.hide_about = hide_about;
        this.disable_msg_center = disable_msg_center;
        this.appcenter_netdisk = appcenter_netdisk;
        this.bottom_mail = bottom_mail;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the boxed value as stored; it is null if never set, and assigning it to an int then
     * auto-unboxes and throws NullPointerException. The same holds for every Integer getter in
     * this class.
     */
    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser_code() {
        return user_code;
    }

    public void setUser_code(String user_code) {
        this.user_code = user_code;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLoginmode() {
        return loginmode;
    }

    public void setLoginmode(String loginmode) {
        this.loginmode = loginmode;
    }

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public Integer getHead_id() {
		return head_id;
	}

	public void setHead_id(Integer head_id) {
		this.head_id = head_id;
	}

	public Integer getOrg_id() {
		return org_id;
	}

	public void setOrg_id(Integer org_id) {
		this.org_id = org_id;
	}

	public String getOrg_code() {
		return org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getAutologin() {
		return autologin;
	}

	public void setAutologin(Integer autologin) {
		this.autologin = autologin;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so calling setTime on the result changes
	 * this bean's value too; the same applies to getOrg_lastupdatetime and to Date objects passed
	 * into the setters or the constructor.
	 */
	public Date getLastlogintime() {
		return lastlogintime;
	}

	public void setLastlogintime(Date lastlogintime) {
		this.lastlogintime = lastlogintime;
	}

	public Date getOrg_lastupdatetime() {
		return org_lastupdatetime;
	}

	public void setOrg_lastupdatetime(Date org_lastupdatetime) {
		this.org_lastupdatetime = org_lastupdatetime;
	}

	/**
	 * Stored as an Integer rather than a boolean, so a caller testing it must handle null as well
	 * as its numeric values; the other disable_, show_ and hide_ getters follow the same pattern.
	 */
	public Integer getDisable_chat() {
		return disable_chat;
	}

	public void setDisable_chat(Integer disable_chat) {
		this.disable_chat = disable_chat;
	}

	public Integer getOnly_app_center() {
		return only_app_center;
	}

	public void setOnly_app_center(Integer only_app_center) {
		this.only_app_center = only_app_center;
	}

	public String getLogo_image() {
		return logo_image;
	}

	public void setLogo_image(String logo_image) {
		this.logo_image = logo_image;
	}

	public String getLaunch_image() {
		return launch_image;
	}

	public void setLaunch_image(String launch_image) {
		this.launch_image = launch_image;
	}

	public Integer getAllow_add_friend() {
		return allow_add_friend;
	}

	public void setAllow_add_friend(Integer allow_add_friend) {
		this.allow_add_friend = allow_add_friend;
	}

	public String getUser_cell_left_info() {
		return user_cell_left_info;
	}

	public void setUser_cell_left_info(String user_cell_left_info) {
		this.user_cell_left_info = user_cell_left_info;
	}

	public String getUser_cell_right_info() {
		return user_cell_right_info;
	}

	public void setUser_cell_right_info(String user_cell_right_info) {
		this.user_cell_right_info = user_cell_right_info;
	}

	public String getUser_cell_bottom_info() {
		return user_cell_bottom_info;
	}

	public void setUser_cell_bottom_info(String user_cell_bottom_info) {
		this.user_cell_bottom_info = user_cell_bottom_info;
	}

	public Integer getShow_type_in_role_list() {
		return show_type_in_role_list;
	}

	public void setShow_type_in_role_list(Integer show_type_in_role_list) {
		this.show_type_in_role_list = show_type_in_role_list;
	}

	public Integer getShow_description_in_role_list() {
		return show_description_in_role_list;
	}

	public void setShow_description_in_role_list(
			Integer show_description_in_role_list) {
		this.show_description_in_role_list = show_description_in_role_list;
	}

	public Integer getDisable_work_circle() {
		return disable_work_circle;
	}

	public void setDisable_work_circle(Integer disable_work_circle) {
		this.disable_work_circle = disable_work_circle;
	}

	public String getWork_circle_title() {
		return work_circle_title;
	}

	public void setWork_circle_title(String work_circle_title) {
		this.work_circle_title = work_circle_title;
	}

	public Integer getDisable_address_book() {
		return disable_address_book;
	}

	public void setDisable_address_book(Integer disable_address_book) {
		this.disable_address_book = disable_address_book;
	}

	public Integer getDisable_app_center() {
		return disable_app_center;
	}

	public void setDisable_app_center(Integer disable_app_center) {
		this.disable_app_center = disable_app_center;
	}

	public Integer getDisable_taskmsg() {
		return disable_taskmsg;
	}

	public void setDisable_taskmsg(Integer disable_taskmsg) {
		this.disable_taskmsg = disable_taskmsg;
	}

	public String getApp_center_title() {
		return app_center_title;
	}

	public void setApp_center_title(String app_center_title) {
		this.app_center_title = app_center_title;
	}

	public String getApp_center_url() {
		return app_center_url;
	}

	public void setApp_center_url(String app_center_url) {
		this.app_center_url = app_center_url;
	}

	public String getClient_view_title_bgcolor() {
		return client_view_title_bgcolor;
	}

	public void setClient_view_title_bgcolor(String client_view_title_bgcolor) {
		this.client_view_title_bgcolor = client_view_title_bgcolor;
	}

	public String getClient_button_bgcolor() {
		return client_button_bgcolor;
	}

	public void setClient_button_bgcolor(String client_button_bgcolor) {
		this.client_button_bgcolor = client_button_bgcolor;
	}

	public Integer getShow_app_center_banner() {
		return show_app_center_banner;
	}

	public void setShow_app_center_banner(Integer show_app_center_banner) {
		this.show_app_center_banner = show_app_center_banner;
	}

	public Integer getApp_center_banner_height() {
		return app_center_banner_height;
	}

	public void setApp_center_banner_height(Integer app_center_banner_height) {
		this.app_center_banner_height = app_center_banner_height;
	}

	public Integer getNewTaskMsgCount() {
		return newTaskMsgCount;
	}

	public void setNewTaskMsgCount(Integer newTaskMsgCount) {
		this.newTaskMsgCount = newTaskMsgCount;
	}

	public String getBanners() {
		return banners;
	}

	public void setBanners(String banners) {
		this.banners = banners;
	}

	public Integer getDisable_chpwd() {
		return disable_chpwd;
	}

	public void setDisable_chpwd(Integer disable_chpwd) {
		this.disable_chpwd = disable_chpwd;
	}

	public Integer getHide_about() {
		return hide_about;
	}

	public void setHide_about(Integer hide_about) {
		this.hide_about = hide_about;
	}

	public Integer getDisable_msg_center() {
		return disable_msg_center;
	}

	public void setDisable_msg_center(Integer disable_msg_center) {
		this.disable_msg_center = disable_msg_center;
	}

	public Integer getAppcenter_netdisk() {
		return appcenter_netdisk;
	}

	public void setAppcenter_netdisk(Integer appcenter_netdisk) {
		this.appcenter_netdisk = appcenter_netdisk;
	}

	public Integer getBottom_mail() {
		return bottom_mail;
	}

	public void setBottom_mail(Integer bottom_mail) {
		this.bottom_mail = bottom_mail;
	}
	
	/**
	 * Public as well as exposed through getGroups and setGroups, so code may replace or mutate the
	 * map either way; it is null until assigned, since no constructor fills it.
	 */
	public HashMap<String, Group> groups;  // 会话分组
	/**
	 * Has no getter or setter, so this public field is the only access; it stays null until some
	 * caller assigns a map.
	 */
	public HashMap<String, Local_setting> settings;  // 会话设置
	private String cacheDir;  //本地缓存目录
	/**
	 * Zero until setTimeDiff is called; the bean never applies it to lastlogintime or any other
	 * Date field itself.
	 */
	private long timeDiff;  //本地时间和服务器时间误差
	/**
	 * These are primitive ints, so unlike the Integer fields above they can never be null and read
	 * as 0 until set.
	 */
	private int create_group;  //是否允许创建会话分组
	private int look_all;  //是否允许查看所有会话(包括未建群会话)
	private int look_self_bureau;  //是否允许查看所有本局会话(包括未建群会话)
	private int look_self_dep;  //是否允许可查看负责部门(包括未建群会话)
	private int look_leader;  //是否允许查看领导的会话
	private int look_under;  //是否允许查看下属的会话
	/**
	 * Both arrays are null until set, and their getters return the stored array itself, so writing
	 * into a returned array changes this bean's contents.
	 */
	private int[] leader;  //负责部门
	private int[] under;  //下属部门

	/**
	 * Returns the same map the public field holds, so entries added or removed through either
	 * route are seen by both.
	 */
	public HashMap<String, Group> getGroups() {
		return groups;
	}

	public void setGroups(HashMap<String, Group> groups) {
		this.groups = groups;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public long getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(long timeDiff) {
		this.timeDiff = timeDiff;
	}

	public int getCreate_group() {
		return create_group;
	}

	/**
	 * Takes a primitive int, so passing a null Integer, such as one read from the boxed fields
	 * above, throws NullPointerException on unboxing.
	 */
	public void setCreate_group(int create_group) {
		this.create_group = create_group;
	}

	public int getLook_all() {
		return look_all;
	}

	public void setLook_all(int look_all) {
		this.look_all = look_all;
	}

	public int getLook_self_bureau() {
		return look_self_bureau;
	}

	public void setLook_self_bureau(int look_self_bureau) {
		this.look_self_bureau = look_self_bureau;
	}

	public int getLook_self_dep() {
		return look_self_dep;
	}

	public void setLook_self_dep(int look_self_dep) {
		this.look_self_dep = look_self_dep;
	}

	public int getLook_leader() {
		return look_leader;
	}

	public void setLook_leader(int look_leader) {
		this.look_leader = look_leader;
	}

	public int getLook_under() {
		return look_under;
	}

	public void setLook_under(int look_under) {
		this.look_under = look_under;
	}

	public int[] getLeader() {
		return leader;
	}

	public void setLeader(int[] leader) {
		this.leader = leader;
	}

	public int[] getUnder() {
		return under;
	}

	public void setUnder(int[] under) {
		this.under = under;
	}

	/**
	 * serverUrl, sessionId and encryptPassword are the only fields of the first block that the
	 * full constructor skips, so they stay null after construction until their setters run.
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * encryptPassword is held apart from password; the bean never derives one from the other, so
	 * each must be set on its own.
	 */
	public String getEncryptPassword() {
		return encryptPassword;
	}

	public void setEncryptPassword(String encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

}
