/*
 * The cached task list that a start without a server falls back on: the list and its save time
 * in the app's preferences.
 */
package com.obsavia.tvdisplay

import com.google.gson.Gson

object TaskCacheManager {
    /**
     * The TypeToken keeps the generic List type for Gson. apply() writes the preferences
     * asynchronously.
     */
    fun saveTasks(taskList: List<ImageTask>) {
        TVDisplayApplication.getInstance().sharedPreferences.edit()
            .putString(DisplayActivity.CACHE_KEY_TASKS, Gson().toJson(taskList, ImageTaskListType().type))
            .putLong(DisplayActivity.CACHE_KEY_TASKS_TIME, System.currentTimeMillis())
            .apply()
    }

    fun clearTasks() {
        TVDisplayApplication.getInstance().sharedPreferences.edit()
            .remove(DisplayActivity.CACHE_KEY_TASKS)
            .remove(DisplayActivity.CACHE_KEY_TASKS_TIME)
            .apply()
    }
}
