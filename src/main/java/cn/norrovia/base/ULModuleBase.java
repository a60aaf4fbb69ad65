/*
 * Gives modules no-op pause and resume hooks, so a module overrides only the lifecycle calls it
 * needs.
 */
package cn.norrovia.base;

import cn.norrovia.base.listener.ULModuleListener;

/**
 * SDK模块基类，Activity生命周期由NorroViaManager转发
 */
public abstract class ULModuleBase implements ULModuleListener {

    public void onPause() {
    }

    public void onResume() {
    }
}
