/*
 * Runs background work on one shared cached pool, which starts threads on demand and reuses idle
 * ones, so a task never waits in a queue for a free thread.
 */
package cc.dorledex.major.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 后台线程池：网络请求、测速等耗时任务都放到这里执行
 */
public class ThreadUtil {

    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "worker");
            // 后台任务不阻止进程退出
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 在后台线程中执行
     */
    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
