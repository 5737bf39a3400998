package com.obbetix.tongshijian.domian;

/**
 * 用户本人的详细资料（userdetailinfo）。
 */
public class UserdetailInfoEntity {

	private String userId;
	private String userName;
	private String headPhoto; // 头像
	private String department; // 部门
	private String position; // 职位
	private String blood; // 血型
	private String integral; // 积分
	private String userGrade; // 等级
	private String sex;
	private String birthday;
	private String constellation; // 星座
	private String email;
	private String mobile;
	private String workPhone; // 办公电话
	private String qq;
	private String msn;
	private String sinaWeibo1; // 新浪微博
	private String sinaWeibo2;
	private String workExperience; // 工作经历
	private String education; // 教育经历

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getBlood() {
		return blood;
	}

	public void setBlood(String blood) {
		this.blood = blood;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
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

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getSinaWeibo1() {
		return sinaWeibo1;
	}

	public void setSinaWeibo1(String sinaWeibo1) {
		this.sinaWeibo1 = sinaWeibo1;
	}

	public void setSinaWeibo2(String sinaWeibo2) {
		this.sinaWeibo2 = sinaWeibo2;
	}

	public String getWorkExperience() {
		return workExperience;
	}

	public void setWorkExperience(String workExperience) {
		this.workExperience = workExperience;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}
}
