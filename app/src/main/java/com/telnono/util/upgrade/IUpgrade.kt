/*
 * Describes an upgrade prompt through its title, message, UpgradeType, version name, url and
 * button labels.
 */
package com.telnono.util.upgrade

interface IUpgrade {
  fun getTitle(): String
  fun getMessage(): String
  fun getType(): UpgradeType
  fun getVersionName(): String
  fun getUrl(): String
  fun getConfirmButtonText(): String
  fun getCancelButtonText(): String
}
