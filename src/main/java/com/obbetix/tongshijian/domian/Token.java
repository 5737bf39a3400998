/*
 * Keeps one shared instance, created when the class loads, holding a request token any caller can
 * read or replace.
 */
package com.obbetix.tongshijian.domian;

public class Token {

	private static Token token=new Token();
	private String requestToken;
	//唯一入口
	public static Token getToken() {
		return token;
	}

	public String getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(String requestToken) {
		this.requestToken = requestToken;
	}
}
