/*
 * Declares an empty class with no fields or methods.
 */
package com.obbetix.tongshijian.widget;

public class DerToast {
}
