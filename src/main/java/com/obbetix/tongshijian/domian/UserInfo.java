/*
 * Holds one account saved on this device, an email and an enterprise name, matching a row that
 * UsersDao.findAll reads from the user table.
 */
package com.obbetix.tongshijian.domian;

/**
 * 在本机登录过的账号（user 表）。
 */
public class UserInfo {

	private String email;
	private String enterpriseName; // 企业名称

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public void setEnterpriseName(String enterpriseName) {
		this.enterpriseName = enterpriseName;
	}
}
