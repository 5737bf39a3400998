/*
 * An empty abstract class with no fields or methods, open for extension.
 */
package com.obbetix.tongshijian.interf;

public abstract class HootJsonManagerListener {
}
