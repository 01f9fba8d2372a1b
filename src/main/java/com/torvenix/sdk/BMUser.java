/*
 * BMID is a compile-time constant, so any code that reads it has the value 1 built in.
 */
package com.torvenix.sdk;

/**
 * 渠道标识：1 为红果（HGSDK）
 */
public class BMUser {

    public static final int BMID = 1;
}
