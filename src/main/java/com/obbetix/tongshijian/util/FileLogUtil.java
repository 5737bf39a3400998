/*
 * Declares an empty public class with no fields or methods.
 */
package com.obbetix.tongshijian.util;

public class FileLogUtil {
}
