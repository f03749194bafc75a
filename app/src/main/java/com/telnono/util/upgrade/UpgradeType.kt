package com.telnono.util.upgrade

enum class UpgradeType {
    NONE,//视为无更新
    NORMAL,//普通弹窗
    FORCE//强制更新
}
