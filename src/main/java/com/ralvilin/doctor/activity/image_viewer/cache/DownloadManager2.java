/*
 * Singleton that runs download tasks one at a time on a single-thread executor and tracks them by
 * url. A url is accepted again only once its entry is removed by cancelTask, cancelAll, or the
 * task calling removeTask or forgetTask as it ends.
 */
package com.ralvilin.doctor.activity.image_viewer.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @category Singleton<br>
 * 
 */
public class DownloadManager2 {
    private static Logger logger = LoggerFactory.getLogger(DownloadManager2.class);

	// 线程池
	private static ExecutorService executor;
	private static Map<String,CancellableTask>  tasks;

	// 私有构造方法
	private DownloadManager2() {
		// The static executor and map are set only here, so every static use needs getInstance
		// called first.
		executor = Executors.newSingleThreadExecutor();
		tasks = new HashMap<>();
	}

	private static volatile DownloadManager2 instance = null;

	public static DownloadManager2 getInstance() {
		// 双重检查锁定
		if (instance == null) {
			// The lock with a second null check makes sure only one instance is built, and the
			// volatile field publishes it to other threads.
			synchronized (DownloadManager2.class) {
				// 再次检查实例是否已经被创建
				if (instance == null) {
					// 创建单实例对象
					instance = new DownloadManager2();
				}
			}
		}
		return instance;
	}

	public boolean cancelTask(String url){
		boolean ret;
		if(tasks.containsKey(url)){
			// Only the flag is set; a running task stops at its next check, and a queued one stops
			// when it starts.
			tasks.get(url).cancel();
			tasks.remove(url);
            logger.debug("cancelTask success, url --> " + url);
			ret = true;
		}else{
            logger.debug("cancelTask fail, url --> " + url);
			ret = false;
		}
		return  ret;
	}

	public boolean submitTask(String url,DownloadTask task){
		boolean ret;
		if(tasks.containsKey(url)){
            logger.debug("submitTask fail, url --> " + url);
			ret = false;
		}else{
			tasks.put(url, task);
			executor.execute(task);
            logger.debug("submitTask success, url --> " + url);
			ret = true;
		}
		return ret;
	}

	public void cancelAll(){
		for(String url:tasks.keySet()){
			tasks.get(url).cancel();
		}
		tasks.clear();
        logger.debug("cancelAllTask");
	}

    public boolean isTaskRunning(String url){
        return tasks.containsKey(url);
    }

    public void forgetTask(String url){
        removeTask(url);
    }

	public void removeTask(String url){
		if(tasks.containsKey(url)){
			tasks.remove(url);
		}
	}

}
