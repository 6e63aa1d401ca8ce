package com.obsavia.tvdisplay

import com.google.gson.reflect.TypeToken

// 定义图片任务类型
class ImageTaskListType : TypeToken<List<ImageTask>>()
