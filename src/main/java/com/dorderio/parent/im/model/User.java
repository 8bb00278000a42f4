package com.dorderio.parent.im.model;

/**
 * A user as the IM server's login reply (user) and the group/getUserList service send it.
 */
public class User {
	private int id;
	private String name;
	private String user_code;
	private String mobile;
	private String email;
	private String motto;
	private Integer sex;
	private Integer head_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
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
}
