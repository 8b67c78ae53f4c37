/*
 * Serializable holder for one account's id, password and nickname; toString gives the text set
 * through setString, so a list can show any label.
 */
package com.telsavia.bean;

import java.io.Serializable;

/**
 * One stored library account: card id, password and nickname, plus the text a list shows for it.
 */
public class AccountBean implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String password;
	private String nickname;
	private String result;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setString(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		// Without setString, it falls back to Object's class-and-hash text.
		return result != null ? result : super.toString();
	}
}
