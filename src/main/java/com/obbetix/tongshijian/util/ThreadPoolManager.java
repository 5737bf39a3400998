/*
 * Eagerly created singleton holding one cached thread pool; callers reach it through getInstance
 * and submit Runnables with addTask.
 */
package com.obbetix.tongshijian.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 进程内唯一的线程池。任务立即在空闲或新建的线程上开始，任务里未捕获的运行时异常只打印，不会结束进程。
 */
public class ThreadPoolManager {

	private static final ThreadPoolManager instance = new ThreadPoolManager();

	/**
	 * A cached pool creates threads as needed, with no upper bound, and reuses idle ones.
	 */
	private ExecutorService pool = Executors.newCachedThreadPool();

	private ThreadPoolManager() {
	}

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	public void addTask(final Runnable task) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// Only RuntimeException is caught; an Error still propagates out of the worker.
				try {
					task.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
