/*
 * Extends the contact detail record with the user's own extra fields: blood type,
 * instant-messaging and microblog accounts, and work and education history. All are plain strings,
 * set and read as given. Because it inherits every contact field and accessor, code that accepts
 * the parent type can take this record too.
 */
package com.obbetix.tongshijian.domian;

/**
 * 用户本人的详细资料（userdetailinfo）：名片上的字段，加上血型、联系方式和经历。
 */
public class UserdetailInfoEntity extends AllContactDetailInfoEntity {

	private String blood; // 血型
	private String qq;
	private String msn;
	private String sinaWeibo1; // 新浪微博
	private String sinaWeibo2;
	private String workExperience; // 工作经历
	private String education; // 教育经历

	public String getBlood() {
		return blood;
	}

	public void setBlood(String blood) {
		this.blood = blood;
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
