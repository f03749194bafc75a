/*
 * Exposes one release entry from the server as IUpgrade. The type follows the force flag computed
 * across all entries, and the labels come from string resources. Message, URL and version name
 * come from the entry, with empty strings when a field is absent.
 */
package com.telnono.util.upgrade.impl

import android.content.Context
import com.telnono.util.upgrade.IUpgrade
import com.telnono.util.upgrade.R
import com.telnono.util.upgrade.UpgradeType
import org.json.JSONObject

/**
 * 升级数据类
 */
class UpgradeDataImpl(val mContext: Context, val mUpgradeData: JSONObject, val mForceUpgrade: Boolean) : IUpgrade
{
    override fun getType() = if(mForceUpgrade) UpgradeType.FORCE else UpgradeType.NORMAL

    override fun getTitle() = mContext.getString(R.string.upgrade_title)

    override fun getMessage() =mUpgradeData.optString("version_desc")

    override fun getConfirmButtonText() = mContext.getString(R.string.download)

    override fun getCancelButtonText() = mContext.getString(R.string.cancel)

    override fun getUrl() = mUpgradeData.optString("app_package_url")

    override fun getVersionName() = mUpgradeData.optString("version_number")
}
