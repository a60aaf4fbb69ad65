/*
 * Singleton registry of named Runnables whose methods lock the instance, so hasTask and removeTask
 * can be called from any thread; removing an unknown name does nothing.
 */
package cn.norrovia.utils.task.loop;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称登记的循环任务
 */
public class LoopTaskManager {

    private static final LoopTaskManager instance = new LoopTaskManager();

    private final Map<String, Runnable> tasks = new HashMap<>();

    public static LoopTaskManager getInstance() {
        return instance;
    }

    public synchronized boolean hasTask(String name) {
        return tasks.containsKey(name);
    }

    public synchronized void removeTask(String name) {
        tasks.remove(name);
    }
}
