/*
 * Hands out increasing ids under a class lock; after reaching Integer.MAX_VALUE - 1 it restarts
 * and returns 50001.
 */
package com.sky.clientcommon;

/** 为任务生成递增的请求id */
public class RequestIdGenFactory {
	private static int mId = 0;

	public static int gen() {
		synchronized (RequestIdGenFactory.class) {
			if (mId == Integer.MAX_VALUE - 1) {//达到上限应从新初始化
				mId = 50000;
			}
			return ++mId;
		}
	}
}
