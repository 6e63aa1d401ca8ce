package com.obsavia.tvdisplay

/**
 * 心跳管理器回调接口
 * 定义心跳事件的各种回调方法
 */
interface HeartbeatCallback {
    /**
     * 心跳响应回调
     * @param data 心跳响应数据
     */
    fun onHeartbeatResponse(data: HeartbeatResponseData)

    /**
     * 重试加载任务
     */
    fun retryLoadTasks()

    /**
     * 检查更新回调
     */
    fun onCheckUpdate()

    /**
     * 检查 Activity 是否有效
     * @return Activity 是否有效
     */
    fun isActivityValid(): Boolean

    /**
     * 是否需要重试加载任务
     * @return 是否需要重试
     */
    fun shouldRetryLoadTasks(): Boolean
}
