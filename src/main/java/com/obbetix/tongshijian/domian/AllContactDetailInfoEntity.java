/*
 * Holds one contact's detail record as plain string fields that are filled by setters and read by
 * getters, with no validation or conversion. Number-like values such as points and grade, and the
 * birthday, stay as the text the caller supplied. UserdetailInfoEntity extends this class, so
 * these fields and accessors are shared with the user's own detail record.
 */
package com.obbetix.tongshijian.domian;

/**
 * 联系人的详细资料（userdetail）。
 */
public class AllContactDetailInfoEntity {

	private String userId;
	private String userName;
	private String headPhoto; // 头像
	private String department; // 部门
	private String position; // 职位
	/**
	 * Kept as text like the other fields; a caller that wants a number must parse it and handle
	 * empty or non-numeric values.
	 */
	private String integral; // 积分
	private String userGrade; // 等级
	private String sex;
	/**
	 * Stored as the given text; no date format is enforced here.
	 */
	private String birthday;
	private String constellation; // 星座
	private String email;
	private String mobile;
	private String workPhone; // 办公电话

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getUserGrade() {
		return userGrade;
	}

	public void setUserGrade(String userGrade) {
		this.userGrade = userGrade;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}
}
