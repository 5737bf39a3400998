/*
 * A generic callback through which a parser hands back a single parsed result of type T.
 */
package com.obbetix.tongshijian.interf;

public interface ParseCallBack <T> {
	public void parseJson(T t);
}
