package com.dorderio.parent.im.model;

import java.io.Serializable;

/**
 * A chat group of the current user (Local_user.groups, keyed by id), as the IM server and the
 * sys group/get service send it.
 */
public class Group implements Serializable {
	private int id;
	private String name;
	private String type;
	private int user_id;
	/**
	 * Starts as an empty array, so getUsers returns null only after setUsers(null).
	 */
	private int[] users = new int[0];
	private String membersId;
	private String app_code;
	/**
	 * Boxed and may be null; check it before unboxing to int.
	 */
	private Integer app_data_id;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int[] getUsers() {
		return users;
	}

	public void setUsers(int[] users) {
		this.users = users;
	}

	public String getMembersId() {
		return membersId;
	}

	public String getApp_code() {
		return app_code;
	}

	public Integer getApp_data_id() {
		return app_data_id;
	}
}
