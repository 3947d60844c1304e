package com.brinetra.rds

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.brinetra.rds.base.toast
import com.brinetra.rds.base.view.TipDialog
import com.brinetra.rds.data.entity.User
import com.brinetra.rds.data.room.AxusDb
import com.brinetra.rds.data.room.TunnelBean
import com.brinetra.rds.tunnel.TunnelManager
import kotlin.concurrent.thread

/**
 * TunnelManager.start runs on a new thread, so login returns at once and its result comes back
 * only through callback.
 */
fun login(user: User, callback: (Boolean, String) -> Unit) {
    thread {
        TunnelManager.start(user, callback)
    }
}


/**
 * The clip has no label and holds content as plain text; the toast through the base toast
 * extension confirms the copy.
 */
fun Context.copy(content: String) {
    val clipboardManager =
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, content))
    toast("已复制到剪切板")
}

/**
 * Both steps share one background thread, and the tunnels are torn down before the row is deleted,
 * so an exception thrown in delAndDisConnect ends the thread and leaves the row in the database.
 */
fun Context.delTunnelToDB(item: TunnelBean) {
    thread {
        delAndDisConnect(item)
        AxusDb.get(this).axusDao().delete(item)
    }
}

fun Context.delAndDisConnect(item: TunnelBean) {
    item.moreTunnels.forEach {
        TunnelManager.del(
            item.c_id ?: -1,
            item.group_name,
            item.server_id,
            "${item.server_address}:${it.server_port}",
            "${item.client_address}:${it.client_port}",
            item.isTcp,
            item.encrypted
        )
        TunnelManager.disConnect(
            item.group_name,
            item.server_id,
            "${item.server_address}:${it.server_port}",
            "${item.client_address}:${it.client_port}",
            item.isTcp,
            item.encrypted
        )
    }


}


/**
 * The database comes from App.INSTANCE, not from the receiver, and replace runs on a background
 * thread, so this returns before the write is done.
 */
fun Context.addTunnelToDB(item: TunnelBean) {
    thread {
        AxusDb.get(App.INSTANCE).axusDao().replace(item)
    }
}

/**
 * callback runs only when the confirm button is pressed; cancelling just closes the dialog.
 */
fun Context.showDelDialog(item: TunnelBean, callback: () -> Unit) {
    TipDialog.builder(this)
        .setTitle("温馨提示")
        .setContent("确认删除“${item.name}”映射信息？")
        .addConfirmListener { callback() }
        .show()
}

fun Context.showExitDialog(callback: () -> Unit) {
    TipDialog.builder(this)
        .setTitle("温馨提示")
        .setContent("是否退出,重新登录？")
        .addConfirmListener { callback() }
        .show()
}

fun Context.showEditDialog(callback: () -> Unit) {
    TipDialog.builder(this)
        .setTitle("温馨提示")
        .setContent("是否保存修改的信息")
        .setConfirmTv("保存")
        .addConfirmListener { callback() }
        .show()
}

/**
 * The confirm button calls callback(false) and the cancel button calls callback(true), so true
 * means the cloud data should overwrite what was saved.
 */
fun Context.showSaveDialog(callback: (Boolean) -> Unit) {
    TipDialog.builder(this)
        .setTitle("温馨提示")
        .setContent("应用重启后,云端数据是否覆盖此次保存的数据？")
        .setConfirmTv("不覆盖")
        .setCancelTv("覆盖")
        .addConfirmListener { callback(false) }
        .addCancelListener { callback(true) }
        .show()
}


/**
 * From Android O, the high-importance channel is registered before building, because a
 * notification built with a channel id is only shown when that channel exists. Below O there are
 * no channels, so the platform Notification.Builder is used and CHANNEL_NAME is ignored. Both
 * branches set the same title, text and icons.
 */
fun Context.getNotification(CHANNEL_ID: String, CHANNEL_NAME: String): Notification {
    val notification: Notification
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.setShowBadge(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("硕讯穿透")
            .setContentText("服务运行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .build()
    } else {
        notification = Notification.Builder(this)
            .setContentTitle("硕讯穿透")
            .setContentText("服务运行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .build()
    }
    return notification
}

/**
 * 获取versionName
 */
fun Context.getVersionName(): String {
    val packageManager = packageManager
    // If getPackageInfo throws NameNotFoundException, this initial value is returned.
    var versionName = ""
    try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        versionName = packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return versionName
}

/**
 * versionCode
 */
fun Context.getVersionCode(): Int {
    val packageManager = packageManager
    // If the package lookup fails, 0 is returned instead of a real version code.
    var versionCode = 0
    try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        versionCode = packageInfo.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return versionCode
}
