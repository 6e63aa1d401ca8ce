/*
 * Drops the cached task list, so the next start without a server has nothing to fall back on.
 */
package com.obsavia.tvdisplay

object TaskCacheManager {
    fun clearTasks() {
        TVDisplayApplication.getInstance().sharedPreferences.edit()
            .remove(DisplayActivity.CACHE_KEY_TASKS)
            .remove(DisplayActivity.CACHE_KEY_TASKS_TIME)
            .apply()
    }
}
