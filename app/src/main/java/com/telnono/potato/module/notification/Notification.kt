/*
 * Posts a system notification from a NotificationParam, where a tap can open the param's URL
 * either in JumpActivity or in whatever app handles the link. notify hands off to
 * sendNotification, which builds the tap PendingIntent when there is a URL, then fills a
 * NotificationCompat builder. On Android O and later it registers a channel named after the
 * package, then posts under the param's id. isNotificationEnable reports whether the user allows
 * this app's notifications at all. The Context given at construction is used for every step.
 */
package com.telnono.potato.module.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.telnono.potato.R
import com.telnono.potato.data.model.NotificationParam
import com.telnono.potato.module.home.JumpActivity

class Notification(context: Context) {
    //context
    private val mContext: Context

    /**
     * 获取推送是否打开
     *
     * @return true为打开
     */
    fun isNotificationEnable(): Boolean {
        val mNotificationManager = NotificationManagerCompat.from(
            mContext
        )
        return mNotificationManager.areNotificationsEnabled()
    }

    /**
     * 发起通知
     */
    fun notify(notification: NotificationParam) {
        sendNotification(notification)
    }

    /**
     * 通知
     */
    private fun sendNotification(notification: NotificationParam) {
        // Stays null when the URL is empty, so the notification then has no tap action and only
        // dismisses.
        var pendingIntent: PendingIntent? = null
        if (!TextUtils.isEmpty(notification.url)) {

            //点击后需要跳转
            val intent = if (notification.openUrlInApp) {
                //点击后内置页面打开
                Intent(
                    mContext,
                    JumpActivity::class.java
                ).putExtra("url", notification.url)
            } else {
                //点击后系统显示符合的浏览器打开url
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(notification.url)
                )
            }
            // One pending intent per notification id, updated when that id is posted again.
            pendingIntent = PendingIntent.getActivity(
                mContext,
                notification.id,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // The id passed here as channel id is replaced by setChannelId below, so every
        // notification goes to the package-named channel.
        val builder = NotificationCompat.Builder(
            mContext, notification.id.toString()
        )
        builder.setSmallIcon(R.mipmap.ic_launcher) // 小图标
            .apply {
                if (pendingIntent != null) setContentIntent(pendingIntent)
            }
            .setAutoCancel(true) // 点击后自动取消
            .setContentTitle(notification.title) // 主标题
            .setContentText(notification.content) // 内容
            .setSubText(notification.subContent) // 子内容
            .setChannelId(mContext.packageName)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // 设置通知默认效果

        val notificationManager =
            mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, and a notification whose channel was never created is
        // not shown there, so the channel is registered before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    mContext.packageName,
                    "potato",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // Posting again with an id that is still shown replaces that notification instead of
        // adding a second one.
        notificationManager.notify(notification.id, builder.build())
    }

    init {
        mContext = context
    }
}
