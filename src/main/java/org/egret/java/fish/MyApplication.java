/*
 * Declares an empty MyApplication class with no members or behavior.
 */
package org.egret.java.fish;

public class MyApplication {}
