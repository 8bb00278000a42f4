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
	/**
	 * sex and head_id are boxed and may be null; check them before unboxing to int.
	 */
	private Integer sex;
	private Integer head_id;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUser_code() {
		return user_code;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmail() {
		return email;
	}

	public String getMotto() {
		return motto;
	}

	public Integer getSex() {
		return sex;
	}

	public Integer getHead_id() {
		return head_id;
	}
}
